/*
 * Drives the plugin through ExampleApp's Host by delivering each call on its channel and waiting
 * on the main looper for the reply, since replies and hand-overs to Weibo or QQ arrive there. Each
 * test starts from a fresh Host with QQ installed. Tencent calls need initTencent first, which
 * grants consent before creating the instance. The assertions expect code "1" on success, "2" when
 * a step fails, such as a rejected init or a missing or undecodable image, and "-1" when a share
 * cannot start at all. Shares are checked through the intents the stubs start on the Activity.
 */
package com.example.landbridge_share

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LandbridgeSharePluginTest {
    private lateinit var host: Host
    private val logo = File("src/main/res/drawable/share_default_logo.png").readBytes()

    @Before
    fun setUp() {
        // Host's init sets getApplicationActivity again, so the null set in
        // sharesReplyMinusOneWhenTheyCannotStart does not carry into later tests.
        host = Host(qqInstalled = true)
    }

    /** What [get] gives once it gives something, within ten seconds, running the main thread's tasks; null when it never does. */
    private fun <T> await(get: () -> T?): T? {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            // Idling runs the replies and hand-overs posted to the main thread. Without it, get()
            // would keep giving null until the deadline.
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        // Returning null lets call pass on a missing reply, and lets nextShare turn a missing
        // share into an AssertionError.
        return null
    }

    /**
     * Gives "notImplemented" or "no handler" as set by Host.deliver, or null when nothing came
     * within ten seconds.
     */
    private fun call(method: String, arguments: Any? = null): Any? = host.deliver(method, arguments).let { await(it::get) }

    /**
     * A reply that is not a map, such as null, fails here with a ClassCastException.
     */
    private fun code(method: String, arguments: Any?) = (call(method, arguments) as Map<*, *>)["code"]

    /**
     * Each started intent is taken off once it is returned, so the assertNull checks only see
     * shares started after the last nextShare.
     */
    private fun nextShare(): Intent = await { shadowOf(host.activity).nextStartedActivity } ?: throw AssertionError("nothing was shared")

    private fun initTencent() {
        // Consent must come first. Without it the stub's createInstance gives null, and init
        // replies "2", as in initTencentSdkNeedsConsent.
        call("tencentSdkSetIsPermissionGranted", true)
        call("initTencentSdk", mapOf("appId" to "app", "authorities" to "auth"))
    }

    /**
     * Also checks that the bytes are an image, because decoding non-image bytes gives null and the
     * width lookup then throws.
     */
    private fun size(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { it.width to it.height }

    @Test
    fun attachRegistersTheChannelAndDetachClearsIt() {
        assertNotNull(host.plugin.mWBAPI)
        assertSame(host.plugin.mWBAPI, getWeiboSDKInstance!!())
        // No handler exists for this method, so the plugin answers notImplemented. After
        // detaching, the channel has no handler and deliver reports "no handler".
        assertEquals("notImplemented", call("shareToWechat"))
        host.plugin.onDetachedFromEngine(host.binding)
        assertEquals("no handler", call("getPlatformVersion"))
    }

    @Test
    fun platformVersion() {
        assertEquals("Android ${Build.VERSION.RELEASE}", call("getPlatformVersion"))
    }

    @Test
    fun initWeiboSdkRepliesFromTheSdkCallback() {
        assertEquals("1", code("initWeiboSdk", mapOf("appKey" to "key", "redirectUrl" to "url", "scope" to "all")))
        // A blank appKey makes the stub's registerApp call onInitFailure, which the plugin answers
        // with "2".
        assertEquals("2", code("initWeiboSdk", mapOf("appKey" to "", "redirectUrl" to "url", "scope" to "all")))
    }

    @Test
    fun initTencentSdkNeedsConsent() {
        assertEquals("1", code("tencentSdkSetIsPermissionGranted", false))
        assertEquals("2", code("initTencentSdk", mapOf("appId" to "app", "authorities" to "auth")))
        assertEquals("1", code("tencentSdkSetIsPermissionGranted", true))
        assertEquals("1", code("initTencentSdk", mapOf("appId" to "app", "authorities" to "auth")))
        assertSame(host.plugin.tencent, getTencentSDKInstance!!())
    }

    @Test
    fun weiboImageShare() {
        assertEquals("1", code("shareToWeibo", mapOf("type" to "image", "image" to logo, "text" to "hello")))
        val shared = nextShare()
        assertEquals("com.sina.weibo", shared.`package`)
        assertEquals("hello", shared.getStringExtra("text"))
        // The default logo decodes to 64 by 64.
        assertEquals(64 to 64, size(shared.getByteArrayExtra("image")!!))
        assertEquals("2", code("shareToWeibo", mapOf("type" to "image", "text" to "hello")))
        assertEquals("2", code("shareToWeibo", mapOf("type" to "image", "image" to "not an image".toByteArray(), "text" to "hello")))
        // A call without a type gets "-1", while the calls before it got "2". None of these three
        // calls starts an activity.
        assertEquals("-1", code("shareToWeibo", mapOf("text" to "hello")))
        assertNull(shadowOf(host.activity).nextStartedActivity)
    }

    @Test
    fun weiboWebPageShareThumbnailIsTheImageFileOrTheDefaultLogo() {
        val image = File.createTempFile("page", ".png")
        image.outputStream().use { Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val text = File.createTempFile("page", ".txt").apply { writeText("not an image") }
        val page = mapOf("type" to "webPage", "title" to "T", "text" to "S", "urlPath" to "https://example.com")
        // A real 10×20 PNG keeps its size. A null path, a missing file or a non-image file each
        // fall back to the 64×64 default logo.
        for ((imagePath, expected) in listOf(image.path to (10 to 20), null to (64 to 64), "/no/such/file.png" to (64 to 64), text.path to (64 to 64))) {
            assertEquals("1", code("shareToWeibo", page + ("imagePath" to imagePath)))
            val shared = nextShare()
            assertEquals("T", shared.getStringExtra("title"))
            assertEquals("https://example.com", shared.getStringExtra("actionUrl"))
            val thumb = shared.getByteArrayExtra("thumbData")!!
            // The thumbnail starts with the JPEG marker, whatever the format of the source file.
            assertEquals(0xFF.toByte() to 0xD8.toByte(), thumb[0] to thumb[1])
            assertEquals(expected, size(thumb))
        }
    }

    @Test
    fun tencentImageShare() {
        initTencent()
        assertEquals("1", code("shareToTencent", mapOf("type" to "image", "image" to logo)))
        val shared = nextShare()
        // The image bytes are written to this cache file, and QQ receives its path rather than the
        // bytes.
        val cached = File(host.activity.cacheDir, "shareQQ.png")
        assertEquals("com.tencent.mobileqq", shared.`package`)
        assertEquals(cached.absolutePath, shared.getStringExtra("imageLocalUrl"))
        assertArrayEquals(logo, cached.readBytes())
        assertEquals(5, shared.getIntExtra("req_type", 0))
        assertEquals("Landbridge Share", shared.getStringExtra("appName"))
        assertEquals("2", code("shareToTencent", mapOf("type" to "image")))
        // With QQ gone, the stub's isSupportShareToQQ gives false, so the share replies "-1".
        shadowOf(host.activity.packageManager).removePackage("com.tencent.mobileqq")
        assertEquals("-1", code("shareToTencent", mapOf("type" to "image", "image" to logo)))
    }

    @Test
    fun tencentWebPageShareRepliesAndFallsBackToTheDefaultLogo() {
        initTencent()
        val page = mapOf("type" to "webPage", "title" to "T", "text" to "S", "urlPath" to "https://example.com")
        // An http imagePath is passed on unchanged as imageUrl.
        assertEquals("1", code("shareToTencent", page + ("imagePath" to "https://example.com/a.png")))
        val shared = nextShare()
        assertEquals(listOf("T", "S", "https://example.com", "https://example.com/a.png"),
            listOf("title", "summary", "targetUrl", "imageUrl").map { shared.getStringExtra(it) })
        // A blank path makes the plugin write the default logo to shareDefaultLogo.png in the
        // cache and share that file's path.
        assertEquals("1", code("shareToTencent", page + ("imagePath" to " ")))
        val logoFile = File(nextShare().getStringExtra("imageUrl")!!)
        assertEquals(File(host.activity.cacheDir, "shareDefaultLogo.png").absolutePath, logoFile.absolutePath)
        assertEquals(64 to 64, size(logoFile.readBytes()))
    }

    @Test
    fun sharesReplyMinusOneWhenTheyCannotStart() {
        val image = mapOf("type" to "image", "image" to logo)
        val page = mapOf("type" to "webPage", "title" to "T", "text" to "S", "urlPath" to "https://example.com")
        // Without initTencent the plugin has no Tencent instance. The "text" type is refused for
        // both platforms.
        assertEquals("-1", code("shareToTencent", image))
        assertEquals("-1", code("shareToWeibo", mapOf("type" to "text")))
        assertEquals("-1", code("shareToTencent", mapOf("type" to "text")))
        initTencent()
        // Every share needs an Activity, so with none each type replies "-1" and nothing is
        // started.
        getApplicationActivity = { null }
        for (share in listOf("shareToWeibo" to image, "shareToWeibo" to page, "shareToTencent" to image, "shareToTencent" to page)) {
            assertEquals("-1", code(share.first, share.second))
        }
        assertNull(shadowOf(host.activity).nextStartedActivity)
    }
}
