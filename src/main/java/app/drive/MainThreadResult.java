/*
 * Wraps a method channel result so that replies made on worker threads are delivered on the main
 * looper.
 */
package app.drive;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

// Forwards replies to the wrapped result on the main thread; null successes are dropped.
class MainThreadResult implements MethodChannel.Result {

    private MethodChannel.Result result;
    private Handler handler;

    MainThreadResult(MethodChannel.Result result) {
        this.result = result;
        // The handler is bound to the main looper, not the creating thread's looper, so posts from
        // any thread run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                result.error(errorCode, errorMessage, errorDetails);
            }
        });
    }

    @Override
    public void notImplemented() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                result.notImplemented();
            }
        });
    }

    @Override
    public void success(final Object value) {
        // A null success is never posted, so such a call gets no reply at all.
        if (value != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    result.success(value);
                }
            });
        }
    }
}
