// Stand-in for Flutter's embedding (io.flutter.plugin.common.BinaryMessenger), not Flutter's code.
// The host's side of the channels: a method call sent on a channel name goes to the handler set for it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Hands the call to the channel's handler; with none set, Flutter answers notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Called directly and unencoded, unlike Flutter, which passes encoded bytes between
            // Dart and Java.
            handler.onMethodCall(call, result);
        }
    }
}
