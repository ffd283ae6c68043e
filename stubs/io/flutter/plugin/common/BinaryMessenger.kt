// Stand-in for the Flutter engine: keeps each channel's handler by name and lets the host deliver a call to it.
// As in the engine, a reply sent off the main thread throws.
package io.flutter.plugin.common

import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

class BinaryMessenger {
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Delivers [call] to the handler of [channel]; false when the channel has none. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        val handler = handlers[channel] ?: return false
        handler.onMethodCall(call, object : MethodChannel.Result {
            override fun success(value: Any?) = onMainThread { result.success(value) }

            override fun notImplemented() = onMainThread { result.notImplemented() }
        })
        return true
    }

    private fun onMainThread(reply: () -> Unit) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "reply sent on ${Thread.currentThread().name}, not on the main thread" }
        reply()
    }
}
