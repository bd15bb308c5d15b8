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
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FlutterHost {
    private final BinaryMessenger messenger = new BinaryMessenger();
    /**
     * The same two plug-in instances live through every attach, detach and reattach of this host.
     * The list holds Object, so each step casts to FlutterPlugin or ActivityAware, and a plug-in
     * that is not both fails there with ClassCastException.
     */
    private final List<Object> plugins = List.of(new GoogleDrivePlugin(), new BillingPlugin());
    /**
     * Set by attachToEngine, and stop uses it, so stop needs attachToEngine to have run first.
     */
    private DriveServer drive;
    private Activity activity;
    /**
     * Null until attachToActivity and replaced by rotate; finish sends activity results through
     * it.
     */
    private ActivityPluginBinding binding;

    /** One call's reply, printed as it arrives; a second one throws, as in Flutter. */
    public class Reply implements MethodChannel.Result {
        private final String call;
        /**
         * The waits in call and await read this field directly and stop once it turns true.
         */
        private boolean arrived;
        /**
         * Only the first answer sets these fields, and until then they stay null or false. A test
         * that reads value right after call, while a screen holds the reply back, gets null. A
         * success with null also leaves value null, so arrived, not value, tells whether a reply
         * came.
         */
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
            // The flag is checked before it is set, so a second answer throws instead of
            // overwriting the first one's fields, and only the first answer is printed.
            if (arrived) {
                throw new IllegalStateException("Reply already submitted: " + call + " -> " + text);
            }
            arrived = true;
            System.out.println("  " + call + " -> " + text);
        }
    }

    /** Starts the Drive stand-in, points the setting at it, and attaches both plug-ins to the engine. */
    public void attachToEngine() throws Exception {
        // The server starts and its url goes into the drive.server property before any plug-in
        // attaches. The property is process-wide, so a second host started later, as
        // BillingPluginTest's ownCoins does, replaces it with its own server's url.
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
        // Every plug-in detaches before the new activity exists, and then all reattach to one new
        // binding. Screens opened on the old activity are no longer seen, because screen and
        // finish only look at the current activity.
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

    /** Sends a call without waiting for its reply. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply(channel + " " + method);
        messenger.send(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Sends a call, then runs the main looper until its reply arrives, a screen opens, or five seconds pass. */
    public Reply call(String channel, String method, Object arguments) {
        // This is noted before sending, so only a screen that this call opens ends the wait early.
        // If a screen is already open, the wait lasts until the reply comes or five seconds pass.
        // For example, signIn opens the account screen and returns an empty Reply after printing
        // the screen's action.
        boolean screenWasOpen = screen() != null;
        Reply reply = send(channel, method, arguments);
        if (!runUntil(() -> reply.arrived || !screenWasOpen && screen() != null)) {
            System.out.println("  no reply");
        } else if (!reply.arrived) {
            System.out.println("  a screen is open: " + screen().getAction());
        }
        return reply;
    }

    /** Runs the main looper until every one of the replies arrives, or five seconds pass. */
    public void await(Reply... replies) {
        if (!runUntil(() -> Arrays.stream(replies).allMatch(reply -> reply.arrived))) {
            System.out.println("  no reply");
        }
    }

    /** The screen that is open now, or null. */
    public Intent screen() {
        // Peeking leaves the record in place, so screen can be asked any number of times; only
        // finish takes a screen off.
        ShadowActivity.IntentForResult opened = shadowOf(activity).peekNextStartedActivityForResult();
        return opened == null ? null : opened.intent;
    }

    /** Answers the open screen with RESULT_OK, its own Intent and the extras. */
    public void answer(Map<String, ?> extras) {
        finish(Activity.RESULT_OK, extras);
    }

    /** Backs out of the open screen: RESULT_CANCELED with its own Intent. */
    public void cancel() {
        finish(Activity.RESULT_CANCELED, Map.of());
    }

    private void finish(int resultCode, Map<String, ?> extras) {
        // This takes the next screen started for a result off Robolectric's record, so each answer
        // or cancel uses up one screen. signIn's account screen and then its consent screen need
        // two answers, in that order.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        if (opened == null) {
            System.out.println("  no screen is open");
            return;
        }
        Intent data = new Intent(opened.intent);
        // Every value goes in as a String. Gson reads JSON numbers as Double, so an answer line's
        // {"id": 1001} arrives as "1001.0".
        extras.forEach((key, value) -> data.putExtra(key, String.valueOf(value)));
        binding.onActivityResult(opened.requestCode, resultCode, data);
        // Idling the main looper lets replies caused by the result run before finish returns,
        // which is why tests can read a Reply right after answer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds or five seconds pass; false when they pass. */
    private boolean runUntil(BooleanSupplier done) {
        // This is a wall-clock deadline. The looper is idled and done is checked at least once,
        // even if the deadline has passed by the first check.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                // The short sleep gives other threads, such as requests to the Drive server, time
                // to post back to the main looper before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        start();
        // The calls file comes from the calls system property and defaults to example/calls.txt,
        // relative to the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The split limit keeps spaces inside the JSON: answer lines split into two parts and
            // calls into three. For example, google_drive upload {"name": "a.txt", "data": "x y"}
            // gives the channel, the method and the whole object.
            String[] parts = line.split("\\s+", line.startsWith("answer") ? 2 : 3);
            // The last part is parsed even when it is the method name of a call with no arguments.
            // That result is not used, and the call gets null.
            Object arguments = new Gson().fromJson(parts[parts.length - 1], Object.class);
            if (parts[0].equals("answer")) {
                // A JSON object comes from Gson as a Map. An answer that is not an object fails
                // this unchecked cast with ClassCastException, and a bare answer line answers with
                // no extras.
                answer(parts.length > 1 ? (Map<String, ?>) arguments : Map.of());
            } else {
                call(parts[0], parts[1], parts.length > 2 ? arguments : null);
            }
        }
        stop();
    }
}
