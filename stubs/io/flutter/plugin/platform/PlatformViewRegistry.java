// Stand-in for the Flutter embedding's platform view registry: factories by view type, and the creation the Dart side asks for.
package io.flutter.plugin.platform;

import android.content.Context;
import android.util.Log;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private static final String TAG = "FlutterStub";

    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public void registerViewFactory(String viewType, PlatformViewFactory factory) {
        Log.d(TAG, "registerViewFactory " + viewType);
        factories.put(viewType, factory);
    }

    /** The Dart side's request for a view of viewType: the registered factory builds it. */
    public PlatformView createView(Context context, String viewType, int viewId, Object args) {
        Log.d(TAG, "createView " + viewType + " id=" + viewId + " args=" + args);
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("No factory registered for view type " + viewType);
        }
        return factory.create(context, viewId, args);
    }
}
