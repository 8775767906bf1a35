// Stand-in for the Flutter embedding's BinaryMessenger: no bytes and no codec, it routes method calls and event streams
// by channel name between the native handlers and the Dart-side stand-in (see DartExecutor).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Installs (or, with null, removes) the native handler of a method channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Installs (or, with null, removes) the native stream handler of an event channel. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A call from native code to the Dart side; callback may be null. */
    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback);
}
