package com.zenvitix.phone

import android.graphics.Bitmap
import com.qiyukf.unicorn.api.ImageLoaderListener
import com.qiyukf.unicorn.api.Unicorn
import com.zenvitix.phone.example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class CustomerServiceTest {
    private val host = Host()

    private fun open(args: String?) = host.call("microcoursenf/customer_service", "openCustomerService", Host.json(args))!!

    /** What the customer-service SDK was asked to open: title, url, source title, custom info, VIP level. */
    private fun opened() = Regex("title=(.*) source.uri=(.*) source.title=(.*) source.custom=(.*) source.vipLevel=(.*)")
        .find(ShadowLog.getLogsForTag("Unicorn").last().msg)!!.groupValues.drop(1)

    @Test
    fun openCustomerServiceOpensASessionFromTheArguments() {
        assertEquals("success null", open("""{"sessionTitle":"Maths","sourceTitle":"Lesson 3","sourceUrl":"app://l/3",
            "customInfo":"uid=7","vipLevel":3}""").toString())
        assertEquals(listOf("Maths", "app://l/3", "Lesson 3", "uid=7", "3"), opened())
    }

    @Test
    fun blankArgumentsTakeDefaultsAndANonMapIsRejected() {
        open("""{"sessionTitle":" ","sourceUrl":null,"vipLevel":2.7}""")
        val (title, url, sourceTitle, custom, vip) = opened()
        assertEquals(listOf(true, true, title, "Android", "2"),
            listOf(title.isNotBlank(), url.startsWith("https://"), sourceTitle, custom, vip))
        assertEquals(listOf("invalid_arguments", "invalid_arguments"), listOf(open("\"x\""), open(null)).map { it.code })
    }

    @Test
    fun theImageLoaderLoadsALocalImageThroughGlide() {
        open("{}")
        val image = File(host.activity.cacheDir, "face.png")
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image)
        val seen = java.util.concurrent.CopyOnWriteArrayList<String>()
        fun load(path: String) = Unicorn.getImageLoader().loadImage(path, 20, 15, object : ImageLoaderListener {
            override fun onLoadComplete(bitmap: Bitmap) { seen += "$path ${bitmap.width}x${bitmap.height}" }
            override fun onLoadFailed(throwable: Throwable?) { seen += "$path failed" }
        })
        load(image.path)
        load("${image.path}.none")
        repeat(100) { if (seen.size < 2) host.advance(50) }
        assertEquals(setOf("${image.path} 20x15", "${image.path}.none failed"), seen.toSet())
    }
}
