// The start: does the Flutter app's part under Robolectric. It attaches the plugin to the engine stand-in,
// delivers the calls of the file -Dcalls (one JSON object a line) on "landbridge_share", then prints each
// reply and what each share handed to Weibo or QQ. QQ counts as installed unless -Dqq=false.
// Run: mvn -q test -Dtest=ExampleApp -Dcalls=example/calls.jsonl
package com.example.landbridge_share

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/** The Flutter app's part: an Activity, the engine's messenger and the plugin attached to it. */
class Host(qqInstalled: Boolean) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val messenger = BinaryMessenger()
    val binding = FlutterPluginBinding(activity.applicationContext, messenger)
    val plugin = LandbridgeSharePlugin()

    init {
        getApplicationActivity = { activity }
        if (qqInstalled) {
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        }
        plugin.onAttachedToEngine(binding)
    }

    /** Delivers a call on "landbridge_share"; its reply, "notImplemented" or "no handler" is set when it comes. */
    fun deliver(method: String, arguments: Any?): AtomicReference<Any?> {
        val reply = AtomicReference<Any?>()
        val handled = messenger.send("landbridge_share", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = reply.set(result)

            override fun notImplemented() = reply.set("notImplemented")
        })
        if (!handled) reply.set("no handler")
        return reply
    }

    /** The intents handed to Weibo or QQ since the last look, oldest first. */
    fun shares(): List<Intent> = generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed()
}

@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        val host = Host(System.getProperty("qq") != "false")
        val calls = File(System.getProperty("calls", "example/calls.jsonl")).readLines().filter { it.isNotBlank() }
        val replies = calls.map { JSONObject(it) }.map { it.getString("method") to host.deliver(it.getString("method"), decode(it.opt("arguments"))) }
        // Replies and hand-overs run on the main thread; the shares have finished once nothing new has come for two seconds.
        val shares = ArrayList<Intent>()
        var seen = -1
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < 2000) {
            shadowOf(Looper.getMainLooper()).idle()
            shares += host.shares()
            val now = shares.size + replies.count { it.second.get() != null }
            if (now != seen) {
                seen = now
                quietSince = System.currentTimeMillis()
            }
            Thread.sleep(50)
        }
        replies.forEach { (method, reply) -> println("$method -> ${reply.get() ?: "no reply"}") }
        shares.forEach { intent ->
            val extras = intent.extras!!
            val shown = extras.keySet().sorted().mapNotNull { key ->
                when (val value = extras.get(key)) {
                    null -> null
                    is ByteArray -> "$key=<${value.size} bytes>"
                    else -> "$key=$value"
                }
            }.joinToString()
            println("${if (intent.`package` == "com.sina.weibo") "Weibo" else "QQ"} received: $shown")
        }
    }

    /** A JSON value as the codec hands it over; a string "@path" stands for the bytes of that file. */
    private fun decode(value: Any?): Any? = when {
        value is JSONObject -> value.keys().asSequence().associateWith { decode(value.get(it)) }
        value == JSONObject.NULL -> null
        value is String && value.startsWith("@") -> File(value.substring(1)).readBytes()
        else -> value
    }
}
