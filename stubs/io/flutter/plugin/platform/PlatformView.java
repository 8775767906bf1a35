// Stand-in for the Flutter embedding's PlatformView: a native view that the Dart side asked for by view type.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    default void dispose() {
    }
}
