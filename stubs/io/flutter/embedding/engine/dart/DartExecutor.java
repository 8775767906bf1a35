// Stand-in for the Flutter embedding's DartExecutor and its messenger: routes by channel name, synchronously on the
// calling thread, and is the handle through which a Dart-side driver (a test or example) plays the Dart part.
package io.flutter.embedding.engine.dart;

import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "FlutterStub";

    /** The Dart side's receiver of calls that native code makes with MethodChannel.invokeMethod. */
    public interface DartCallListener {
        /** reply is null when native code asked for no reply. */
        void onMethodCall(String channel, String method, Object arguments, MethodChannel.Result reply);
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.EventSink> activeSinks = new ConcurrentHashMap<>();
    private volatile DartCallListener dartCallListener;

    public DartExecutor getBinaryMessenger() {
        return this;
    }

    // Native side (BinaryMessenger)

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        Log.d(TAG, (handler == null ? "clear method handler " : "set method handler ") + channel);
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        Log.d(TAG, (handler == null ? "clear stream handler " : "set stream handler ") + channel);
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback) {
        Log.d(TAG, "native->dart " + channel + " " + method + " " + arguments);
        DartCallListener listener = dartCallListener;
        if (listener != null) {
            listener.onMethodCall(channel, method, arguments, callback);
        } else if (callback != null) {
            callback.notImplemented();
        }
    }

    // Dart side

    public void setDartCallListener(DartCallListener listener) {
        dartCallListener = listener;
    }

    /** Calls method on channel as the Dart side would; with no native handler the reply is notImplemented. */
    public void callMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
        Log.d(TAG, "dart->native " + channel + " " + method + " " + arguments);
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            Log.d(TAG, "no method handler on " + channel);
            reply.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), reply);
    }

    /**
     * Listens to the event channel as the Dart side would; events reach sink until cancel or a new listen.
     * Returns false when no native stream handler is set on channel.
     */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        Log.d(TAG, "listen " + channel + " " + arguments);
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            Log.d(TAG, "no stream handler on " + channel);
            return false;
        }
        if (activeSinks.remove(channel) != null) {
            handler.onCancel(null);
        }
        EventChannel.EventSink forwarding = new ForwardingSink(channel, sink);
        activeSinks.put(channel, forwarding);
        handler.onListen(arguments, forwarding);
        return true;
    }

    /** Cancels the Dart side's listening on channel; later events from the old sink are dropped. */
    public void cancel(String channel, Object arguments) {
        Log.d(TAG, "cancel " + channel + " " + arguments);
        activeSinks.remove(channel);
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }

    private final class ForwardingSink implements EventChannel.EventSink {
        private final String channel;
        private final EventChannel.EventSink target;

        ForwardingSink(String channel, EventChannel.EventSink target) {
            this.channel = channel;
            this.target = target;
        }

        private boolean active() {
            return activeSinks.get(channel) == this;
        }

        @Override
        public void success(Object event) {
            if (!active()) {
                Log.d(TAG, "event dropped (not listening) " + channel);
                return;
            }
            Log.d(TAG, "event " + channel + " " + event);
            target.success(event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (!active()) {
                Log.d(TAG, "error event dropped (not listening) " + channel);
                return;
            }
            Log.d(TAG, "error event " + channel + " " + errorCode + " " + errorMessage);
            target.error(errorCode, errorMessage, errorDetails);
        }
    }
}
