// Stand-in for the Flutter engine's FlutterView, which no registry serves. It does the engine's
// routing: a call that the Dart side sends on a channel name reaches the handler that the channel of
// that name set, and what native code invokes on a channel reaches the Dart side's handler for it.
package io.flutter.view;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterView {

    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    public void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler) {
        platformHandlers.put(channel, handler);
    }

    /** The Dart side's handler for the calls that native code invokes on this channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** A call from the Dart side; a channel with no handler answers notImplemented, as the engine does. */
    public void send(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = platformHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        // The same object arrives uncoded; the engine's codec copies arguments and rejects types
        // it cannot encode.
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    /** A call from native code; it is dropped when the Dart side has no handler, and no reply is awaited. */
    public void invokeDart(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler != null) {
            // The handler gets a null Result, so it must not reply.
            handler.onMethodCall(new MethodCall(method, arguments), null);
        }
    }
}
