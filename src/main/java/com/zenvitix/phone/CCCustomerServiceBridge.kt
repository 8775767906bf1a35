/*
 * Drives the customer-service SDK from a process-wide singleton. The SDK is initialized once per
 * process, either early through initEarly or on the first open call. Both paths share the stored
 * application context, and an open call fails if neither setup nor initEarly has stored one.
 * Flutter's map arguments are trimmed, defaulted and turned into a ConsultSource before the
 * service screen opens. The SDK's image requests are served asynchronously through Glide.
 */
package com.zenvitix.phone

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig
import com.qiyukf.unicorn.api.ConsultSource
import com.qiyukf.unicorn.api.ImageLoaderListener
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.UnicornImageLoader
import com.qiyukf.unicorn.api.YSFOptions
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * 承接客服场景的七鱼 SDK，通过 `microcoursenf/customer_service` 通道供 Flutter 打开客服会话。
 * 图片加载使用内联的 Glide 实现。
 */
object CCCustomerServiceBridge {

    private const val APP_KEY = "YOUR_QIYU_APP_KEY"
    private const val CHANNEL_NAME = "microcoursenf/customer_service"
    private const val METHOD_OPEN = "openCustomerService"
    private const val DEFAULT_SESSION_TITLE = "微课程客服"
    private const val DEFAULT_SOURCE_URL = "https://qiyukf.com/"

    /**
     * Makes later init calls no-ops, whether they come from App, the privacy bridge or each open.
     */
    private var initialized = false

    /**
     * Null until initEarly or setup runs. Whichever runs later overwrites it.
     */
    private var context: Context? = null

    /** 提前初始化七鱼 SDK；打开会话前必须先完成 init。 */
    fun initEarly(ctx: Context) {
        context = ctx.applicationContext
        ensureInitialized(context!!)
    }

    fun setup(messenger: BinaryMessenger, appContext: Context) {
        // Unlike initEarly, setup only stores the context. SDK init waits for consent or the first
        // open call.
        context = appContext.applicationContext
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler { call, result ->
            when (call.method) {
                METHOD_OPEN -> openCustomerService(call.arguments, result)
                else -> result.notImplemented()
            }
        }
    }

    private fun openCustomerService(arguments: Any?, result: MethodChannel.Result) {
        // Null and non-map arguments are both rejected.
        val args = arguments as? Map<*, *>
        if (args == null) {
            result.error("invalid_arguments", "客服参数缺失", null)
            return
        }
        val ctx = context
        if (ctx == null) {
            result.error("customer_service_unavailable", "客服能力初始化失败", null)
            return
        }
        // Initializing here means opening still works in a process where initEarly never ran.
        ensureInitialized(ctx)

        // Missing keys and null values become empty strings, which ifBlank then replaces.
        fun str(key: String): String = args[key]?.toString().orEmpty().trim()

        val sessionTitle = str("sessionTitle").ifBlank { DEFAULT_SESSION_TITLE }
        // Example: sessionTitle "  " with no sourceTitle gives the default title for both.
        val sourceTitle = str("sourceTitle").ifBlank { sessionTitle }
        val sourceUrl = str("sourceUrl").ifBlank { DEFAULT_SOURCE_URL }
        val customInfo = str("customInfo").ifBlank { "Android" }
        // Any numeric type is accepted and truncated, so 2.7 gives 2. An absent or non-numeric
        // value gives 0.
        val vipLevel = (args["vipLevel"] as? Number)?.toInt() ?: 0

        val source = ConsultSource(sourceUrl, sourceTitle, customInfo)
        source.vipLevel = vipLevel
        // Success is reported as soon as the screen is launched. No session outcome is returned.
        Unicorn.openServiceActivity(ctx, sessionTitle, source)
        result.success(null)
    }

    private fun ensureInitialized(ctx: Context) {
        if (initialized) return
        val options = YSFOptions().apply {
            // 使用默认的状态栏消息通知配置
            statusBarNotificationConfig = StatusBarNotificationConfig()
        }
        Unicorn.init(ctx, APP_KEY, options, UnicornGlideLoader(ctx))
        // Set only after init returns, so if init throws the flag stays false and a later call
        // tries again.
        initialized = true
    }

    /** 用 Glide 加载图片的七鱼图片加载器。 */
    private class UnicornGlideLoader(private val context: Context) : UnicornImageLoader {

        override fun loadImage(uri: String, width: Int, height: Int, listener: ImageLoaderListener) {
            // If either dimension is not positive, both fall back to the original size. For
            // example, 300x0 loads the full image.
            val w = if (width > 0 && height > 0) width else Target.SIZE_ORIGINAL
            val h = if (width > 0 && height > 0) height else Target.SIZE_ORIGINAL

            Glide.with(context)
                .asBitmap()
                .load(uri)
                .into(object : SimpleTarget<Bitmap>(w, h) {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        listener.onLoadComplete(resource)
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        // The SDK receives a generic Throwable. Glide's error drawable is not
                        // passed on.
                        listener.onLoadFailed(Throwable("图片加载异常"))
                    }
                })
        }

        override fun loadImageSync(uri: String, width: Int, height: Int): Bitmap? {
            // 不支持同步加载
            return null
        }
    }
}
