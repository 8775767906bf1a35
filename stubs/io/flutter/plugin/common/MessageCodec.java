// Stand-in for the Flutter embedding's MessageCodec: only a type here, since the stand-in messenger passes objects as given.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
