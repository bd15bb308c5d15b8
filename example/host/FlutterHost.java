// The example host: it does Flutter's part for both plug-ins under Robolectric (Android's host here) and
// runs a calls file, one a line: "<channel> <method> <JSON arguments>", or "answer <JSON extras>", which
// answers the screen that an earlier call opened with RESULT_OK, its own Intent and the extras.
// Start it with the README's start command.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.drive.GoogleDrivePlugin;
import billing.plugin.BillingPlugin;
import com.google.gson.Gson;
import drive.DriveServer;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FlutterHost {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final List<Object> plugins = List.of(new GoogleDrivePlugin(), new BillingPlugin());
    private DriveServer drive;
    private Activity activity;
    private ActivityPluginBinding binding;
    private int replies;

    /** One call's replies, printed as they arrive; the last one is kept. */
    public class Reply implements MethodChannel.Result {
        private final String call;
        public Object value;
        public String code;
        public String message;
        public boolean notImplemented;

        Reply(String call) {
            this.call = call;
        }

        @Override
        public void success(Object result) {
            value = result;
            arrived("success: " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            arrived("error " + errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            arrived("notImplemented");
        }

        private void arrived(String text) {
            replies++;
            System.out.println("  " + call + " -> " + text);
        }
    }

    /** Starts the Drive stand-in, points the setting at it, and attaches both plug-ins to the engine. */
    public void attachToEngine() throws Exception {
        drive = new DriveServer();
        System.setProperty("drive.server", drive.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterPlugin.FlutterPluginBinding engine =
                new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger);
        for (Object plugin : plugins) {
            ((FlutterPlugin) plugin).onAttachedToEngine(engine);
        }
    }

    public void attachToActivity() {
        binding = new ActivityPluginBinding(activity);
        for (Object plugin : plugins) {
            ((ActivityAware) plugin).onAttachedToActivity(binding);
        }
    }

    public void start() throws Exception {
        attachToEngine();
        attachToActivity();
    }

    /** A configuration change: detach, then reattach to the new activity. */
    public void rotate() {
        for (Object plugin : plugins) {
            ((ActivityAware) plugin).onDetachedFromActivityForConfigChanges();
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        binding = new ActivityPluginBinding(activity);
        for (Object plugin : plugins) {
            ((ActivityAware) plugin).onReattachedToActivityForConfigChanges(binding);
        }
    }

    public void stop() {
        drive.stop();
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply(channel + " " + method);
        step(() -> messenger.send(channel, new MethodCall(method, arguments), reply));
        return reply;
    }

    /** The screen that is open now, or null. */
    public Intent screen() {
        ShadowActivity.IntentForResult opened = shadowOf(activity).peekNextStartedActivityForResult();
        return opened == null ? null : opened.intent;
    }

    /** Answers the open screen with RESULT_OK, its own Intent and the extras. */
    public void answer(Map<String, ?> extras) {
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        if (opened == null) {
            System.out.println("  no screen is open");
            return;
        }
        Intent data = new Intent(opened.intent);
        extras.forEach((key, value) -> data.putExtra(key, String.valueOf(value)));
        step(() -> binding.onActivityResult(opened.requestCode, Activity.RESULT_OK, data));
    }

    /** Takes the step, then runs the main looper until a reply arrives, a screen opens, or five seconds pass. */
    private void step(Runnable step) {
        int before = replies;
        boolean screenWasOpen = screen() != null;
        step.run();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (replies > before) {
                return;
            }
            if (!screenWasOpen && screen() != null) {
                System.out.println("  a screen is open: " + screen().getAction());
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        System.out.println("  no reply");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] parts = line.split("\\s+", line.startsWith("answer") ? 2 : 3);
            Object arguments = new Gson().fromJson(parts[parts.length - 1], Object.class);
            if (parts[0].equals("answer")) {
                answer(parts.length > 1 ? (Map<String, ?>) arguments : Map.of());
            } else {
                call(parts[0], parts[1], parts.length > 2 ? arguments : null);
            }
        }
        stop();
    }
}
