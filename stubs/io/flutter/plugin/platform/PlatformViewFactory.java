// Stand-in for the Flutter embedding's PlatformViewFactory: builds a PlatformView for a view id and its creation arguments.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    /** The stand-in passes creation arguments through as given, so the codec is not used. */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
