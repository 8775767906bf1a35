package com.zenvitix.phone.example

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.zenvitix.phone.MainActivity
import com.zenvitix.phone.vod.PlaybackActivitySignal
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * Plays the hosts of the app under Robolectric: Android (App, then MainActivity, whose FlutterActivity
 * stand-in builds the engine), the Dart side (calls, event streams, platform views), the user (taps, text,
 * touches), the device (media durations, network) and time. Everything it sees goes to [out].
 */
class Host(val out: (String) -> Unit = ::println) {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val dart: DartExecutor = activity.flutterEngine.dartExecutor
    val views = mutableMapOf<Int, PlatformView>()
    private var shown: Activity = activity
    private var nextViewId = 0

    init {
        // Each launch is a new process: no playback marks left by an earlier run in this JVM (whose clock restarts).
        for (mark in listOf("lastLiveAt", "lastThrottleAt")) {
            PlaybackActivitySignal::class.java.getDeclaredField(mark).apply { isAccessible = true }.setLong(null, 0L)
        }
        dart.setDartCallListener { channel, method, args, reply ->
            out("native->dart $channel $method ${show(args)}")
            reply?.success(null)
        }
    }

    /** A reply to a Dart-side call: the success value, or the error, or null for notImplemented. */
    class Reply(val ok: Boolean, val value: Any?, val code: String? = null, val message: String? = null) {
        override fun toString() = when {
            ok -> "success ${show(value)}"
            code != null -> "error $code $message"
            else -> "notImplemented"
        }
    }

    fun call(channel: String, method: String, args: Any? = null): Reply? {
        var reply: Reply? = null
        dart.callMethod(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) = done(Reply(true, result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                done(Reply(false, errorDetails, errorCode, errorMessage))
            override fun notImplemented() = done(Reply(false, null))
            fun done(r: Reply) {
                reply = r
                out("reply $channel $method $r")
            }
        })
        return reply
    }

    /** Listens as the Dart side would; each event goes to [out] and is kept in the returned list. */
    fun listen(channel: String, args: Any? = null): MutableList<Any?> {
        val events = java.util.Collections.synchronizedList(mutableListOf<Any?>())
        dart.listen(channel, args, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event)
                out("event $channel ${show(event)}")
            }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                out("event-error $channel $errorCode $errorMessage")
        })
        return events
    }

    /** Creates a platform view by its view type, puts it on the screen and returns its id. */
    fun createView(viewType: String, args: Any? = null): Int {
        val id = nextViewId++
        val view = activity.flutterEngine.platformViewsController.registry.createView(activity, viewType, id, args)
        views[id] = view
        activity.findViewById<FrameLayout>(android.R.id.content)!!
            .addView(view.view, FrameLayout.LayoutParams(-1, -1))
        settle()
        out("view $viewType id=$id")
        return id
    }

    fun disposeView(id: Int) {
        views.remove(id)?.let { v ->
            (v.view.parent as? ViewGroup)?.removeView(v.view)
            v.dispose()
        }
    }

    /** The screen on top: the shown Activity's showing dialog, else the Activity's window. */
    private fun root(): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && activityOf(it.context) === shown }
        ?.window?.decorView ?: shown.window.decorView

    private fun activityOf(c: Context): Context = if (c is ContextWrapper && c !is Activity) activityOf(c.baseContext) else c

    private fun visible(v: View): Boolean = v.isShown && v.width > 0 && v.height > 0

    /** [v] and every view below it. */
    fun all(v: View = root()): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** The last visible view whose text or content description is [label] (the topmost one drawn). */
    fun find(label: String): View? = all().lastOrNull {
        visible(it) && ((it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label)
    }

    fun tap(label: String): Boolean {
        val v = find(label) ?: return false.also { out("tap: no visible view '$label'") }
        v.performClick()
        settle()
        return true
    }

    fun longPress(label: String): Boolean {
        val v = find(label) ?: return false.also { out("long: no visible view '$label'") }
        v.performLongClick()
        settle()
        return true
    }

    fun type(text: String) {
        val field = all().lastOrNull { visible(it) && it is EditText } as? EditText
        field?.setText(text) ?: out("type: no edit field on screen")
        settle()
    }

    /**
     * Touches [target] (a label, or the whole screen when blank) with a gesture: "down"/"move"/"up" at
     * one point, "tap", "double", "long", or "drag" from (x, y) to (x2, y2), dispatched through the
     * view tree like a finger.
     */
    fun touch(target: String, kind: String, x: Float, y: Float, x2: Float = x, y2: Float = y) {
        val v = if (target.isBlank()) root() else find(target) ?: return out("touch: no visible view '$target'")
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val t0 = SystemClock.uptimeMillis()
        fun send(action: Int, px: Float, py: Float, dt: Long) {
            val e = MotionEvent.obtain(t0, t0 + dt, action, at[0] + px, at[1] + py, 0)
            root().dispatchTouchEvent(e)
            e.recycle()
        }
        when (kind) {
            "down" -> send(MotionEvent.ACTION_DOWN, x, y, 0)
            "move" -> send(MotionEvent.ACTION_MOVE, x, y, 0)
            "up" -> send(MotionEvent.ACTION_UP, x, y, 0)
            "tap" -> { send(MotionEvent.ACTION_DOWN, x, y, 0); send(MotionEvent.ACTION_UP, x, y, 50) }
            "double" -> {
                send(MotionEvent.ACTION_DOWN, x, y, 0); send(MotionEvent.ACTION_UP, x, y, 40)
                advance(80)
                send(MotionEvent.ACTION_DOWN, x, y, 120); send(MotionEvent.ACTION_UP, x, y, 160)
            }
            "long" -> { send(MotionEvent.ACTION_DOWN, x, y, 0); advance(700); send(MotionEvent.ACTION_UP, x, y, 700) }
            "drag" -> {
                send(MotionEvent.ACTION_DOWN, x, y, 0)
                for (i in 1..10) send(MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 10, y + (y2 - y) * i / 10, 20L * i)
                send(MotionEvent.ACTION_UP, x2, y2, 220)
            }
        }
        settle()
    }

    fun back() {
        shown.onBackPressed()
        settle()
    }

    /**
     * Registers the duration of a media source (file path or URL) with the simulated media player; with
     * [errorAtMs] >= 0 the player reports error ([what], 0) once playback reaches that offset.
     */
    fun media(source: String, durationMs: Int, errorAtMs: Int = -1, what: Int = 1) {
        val info = ShadowMediaPlayer.MediaInfo(durationMs, 0)
        if (errorAtMs >= 0) info.scheduleErrorAtOffset(errorAtMs, what, 0)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info)
        out("media $source ${durationMs}ms" + if (errorAtMs >= 0) " error $what at ${errorAtMs}ms" else "")
    }

    /**
     * Switches the network: "wifi", "cellular" or "none"; the registered callbacks hear it. With [other], a
     * second network of that kind comes up beside the active one, which stays the one traffic uses.
     */
    fun network(kind: String, other: Boolean = false) {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val shadow = shadowOf(cm)
        val network = (if (other) ShadowNetwork.newInstance(2) else cm.activeNetwork) ?: return out("net: no network")
        val caps = ShadowNetworkCapabilities.newInstance()
        if (kind != "none") {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addTransportType(
                if (kind == "cellular") NetworkCapabilities.TRANSPORT_CELLULAR else NetworkCapabilities.TRANSPORT_WIFI
            )
        }
        shadow.setNetworkCapabilities(network, caps)
        for (callback in shadow.networkCallbacks.toList()) {
            if (kind == "none") callback.onLost(network) else {
                callback.onAvailable(network)
                callback.onCapabilitiesChanged(network, caps)
            }
        }
        out("net $kind" + if (other) " beside the active one" else "")
        settle()
    }

    /** Lets [ms] pass for the main looper (and its clock) and, in real time, for the code's own threads. */
    fun advance(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 50L)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step))
            left -= step
        }
    }

    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /** The Activity the code started last: printed, and opened on screen when it is one of the app's. */
    fun openStarted(): Intent? {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            ?: shadowOf(shown).nextStartedActivity ?: return null.also { out("no started activity") }
        out("started $intent extras=${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) }}")
        val component = intent.component
        if (component != null && component.packageName == activity.packageName) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(component.className) as Class<Activity>
            shown = Robolectric.buildActivity(cls, intent).setup().get()
            // The window's renderer would give each TextureView its SurfaceTexture; Robolectric's does not.
            all().filterIsInstance<TextureView>().forEach { tv ->
                tv.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(0), tv.width, tv.height)
            }
            settle()
        }
        return intent
    }

    /** Sends the shown Activity to the background ("stop"), brings it back ("start") or closes it ("finish"). */
    fun lifecycle(step: String) {
        val instr = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
        when (step) {
            "stop" -> { instr.callActivityOnPause(shown); instr.callActivityOnStop(shown) }
            "start" -> { instr.callActivityOnRestart(shown); instr.callActivityOnStart(shown); instr.callActivityOnResume(shown) }
            "finish" -> {
                shown.finish()
                instr.callActivityOnPause(shown); instr.callActivityOnStop(shown); instr.callActivityOnDestroy(shown)
            }
        }
        settle()
    }

    /** The visible views with their texts and states, one per line. */
    fun dump(): List<String> {
        val lines = mutableListOf<String>()
        fun walk(v: View, depth: Int) {
            if (!v.isShown) return
            val parts = mutableListOf(v.javaClass.simpleName)
            (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { parts += "\"$it\"" }
            v.contentDescription?.let { parts += "desc=\"$it\"" }
            if ((v as? CompoundButton)?.isChecked == true) parts += "checked"
            if (!v.isEnabled) parts += "disabled"
            if (v.isSelected) parts += "selected"
            (v as? android.widget.ProgressBar)?.let { parts += "progress=${it.progress}/${it.max}" }
            lines += "  ".repeat(depth) + parts.joinToString(" ")
            (v as? ViewGroup)?.let { g -> for (i in 0 until g.childCount) walk(g.getChildAt(i), depth + 1) }
        }
        walk(root(), 0)
        lines.forEach(out)
        return lines
    }

    /** Draws the screen into a PNG file. */
    fun png(path: String) {
        val v = root()
        val bitmap = Bitmap.createBitmap(maxOf(v.width, 1), maxOf(v.height, 1), Bitmap.Config.ARGB_8888)
        v.draw(android.graphics.Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out("png $path")
    }

    companion object {
        /** JSON text to the values the standard codec carries: HashMap, ArrayList, Integer/Long, Double, Boolean, String, null. */
        fun json(text: String?): Any? {
            val t = text?.trim().orEmpty()
            if (t.isEmpty() || t == "null") return null
            return plain(JSONArray("[$t]").get(0))
        }

        private fun plain(v: Any?): Any? = when (v) {
            JSONObject.NULL, null -> null
            is JSONObject -> HashMap<String, Any?>().also { m -> v.keys().forEach { m[it] = plain(v.get(it)) } }
            is JSONArray -> ArrayList<Any?>().also { l -> for (i in 0 until v.length()) l += plain(v.get(i)) }
            is Long -> if (v in Int.MIN_VALUE..Int.MAX_VALUE) v.toInt() else v
            else -> v
        }

        fun show(v: Any?): String = when (v) {
            is Map<*, *> -> v.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
            is List<*> -> v.joinToString(", ", "[", "]") { show(it) }
            else -> v.toString()
        }
    }
}
