/*
 * Wraps a method channel result so that each success, error or notImplemented reply is posted to
 * the main looper and delivered there to the wrapped result. Billing callbacks on any thread can
 * therefore answer Dart.
 */
package billing.plugin;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

class MainThreadResult implements MethodChannel.Result {

  private MethodChannel.Result delegate;
  private Handler mainHandler;

  MainThreadResult(MethodChannel.Result result) {
    this.delegate = result;
    // The handler is bound to the main looper whichever thread constructs the wrapper.
    this.mainHandler = new Handler(Looper.getMainLooper());
  }

  @Override
  public void error(final String code, final String message, final Object details) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        delegate.error(code, message, details);
      }
    });
  }

  @Override
  public void notImplemented() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        delegate.notImplemented();
      }
    });
  }

  @Override
  public void success(final Object value) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        delegate.success(value);
      }
    });
  }
}
