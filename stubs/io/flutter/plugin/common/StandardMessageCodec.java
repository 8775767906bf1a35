// Stand-in for the Flutter embedding's StandardMessageCodec: the shared instance handed to platform view factories.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
