/*
 * Connects a Flutter method channel named "landbridge_share" to the Weibo and Tencent share SDKs
 * on Android. onAttachedToEngine creates the Weibo API object, and Flutter then calls the init
 * methods before sharing. The share calls go through shareContent, which checks the type and hands
 * off to shareWeiBo or shareTencent. Most replies go through result.success as a map whose string
 * code is "1" for success, "2" for failure, "3" for a cancelled QQ share and "-1" for a missing
 * precondition or an unsupported type. Image and web page work runs on a background coroutine and
 * returns to the main thread to launch the share. The top-level provider functions let outside
 * code reach the SDK instances and supply the current Activity.
 */
package com.example.landbridge_share

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.Log

import com.example.landbridge_share.util.readByteArray
import com.example.landbridge_share.util.toCacheFile
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.openapi.IWBAPI
import com.sina.weibo.sdk.openapi.SdkListener
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.ByteArrayOutputStream
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

//外部引用微博和腾讯的静态函数
var getWeiboSDKInstance: (() -> (IWBAPI?))? = null

/**
 * Defaults to returning null. Until the host assigns a real provider, every share path that needs
 * an Activity replies with code "-1".
 */
var getApplicationActivity: () -> (Activity?) = { null }

/**
 * Stays null until initTencentSdk runs. After that it reads the plugin's tencent field on each
 * call, so a later re-init is seen by callers.
 */
var getTencentSDKInstance: (() -> (Tencent?))? = null

/**
 * One instance handles every call on the channel and keeps the SDK handles in its fields between
 * calls, so the init methods must run on this instance before its share methods.
 */
class LandbridgeSharePlugin : FlutterPlugin, MethodCallHandler {

    /// =================================================================变量定义===================================================
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Assigned in onAttachedToEngine and used later for the application context; because it is
     * lateinit, reading it before attach throws.
     */
    internal lateinit var pluginBinding: FlutterPlugin.FlutterPluginBinding
    /**
     * Null until initTencentSdk gets an instance. While it is null, both QQ share paths reply code
     * -1 "请先初始化腾讯SDK".
     */
    internal var tencent: Tencent? = null

    //*****************************************************微博相关*****************************************************************
    /** 微博分享*/
    internal var mWBAPI: IWBAPI? = null
    /**
     * These keys are compared against call.method in onMethodCall, so the Dart side must send
     * exactly these strings.
     */
    private val initWeiboSdkMethodKey = "initWeiboSdk"
    private val shareToWeibo = "shareToWeibo"

    //*****************************************************腾讯相关*****************************************************************
    private val initTencentSdkMethodKey = "initTencentSdk"
    /**
     * This call takes a bare Boolean argument, not a map like the other calls.
     */
    private val tencentSdkSetIsPermissionGranted = "tencentSdkSetIsPermissionGranted"
    private val shareToTencent = "shareToTencent"

    /**
     * mWBAPI is created here, before any init call, so Weibo calls on this instance see a created
     * object; registerApp still has to run through initWeiboSdk.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "landbridge_share")
        channel.setMethodCallHandler(this)
        pluginBinding = flutterPluginBinding
        mWBAPI = WBAPIFactory.createWBAPI(flutterPluginBinding.applicationContext)
        // The provider closes over this plugin, so outside code gets the current mWBAPI each time
        // it calls it.
        getWeiboSDKInstance = { mWBAPI }
    }

    /**
     * Arguments are cast without checks: every branch except getPlatformVersion expects a map,
     * except tencentSdkSetIsPermissionGranted, which expects a Boolean.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when {
            //获取当前平台
            call.method == "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            //微博SDK初始化 *************************************************************************************************************************************************
            call.method == initWeiboSdkMethodKey -> {
                // The string templates turn a missing key into the text "null" instead of failing;
                // for example, a map without appKey registers with appKey "null".
                val appKey = "${(call.arguments as Map<*, *>)["appKey"]}"
                val redirectUrl = "${(call.arguments as Map<*, *>)["redirectUrl"]}"
                val scope = "${(call.arguments as Map<*, *>)["scope"]}"
                val authInfo =
                    AuthInfo(
                        pluginBinding.applicationContext,
                        appKey,
                        redirectUrl,
                        scope,
                    )

                // The reply waits for the SDK listener, so the Dart future completes only when
                // registration reports success (code 1) or failure (code 2 plus the exception
                // message).
                mWBAPI?.registerApp(pluginBinding.applicationContext, authInfo, object : SdkListener {
                    override fun onInitSuccess() {
                        result.success(mapOf("code" to "1", "message" to "初始化微博成功"))
                    }

                    override fun onInitFailure(e: Exception?) {
                        result.success(mapOf("code" to "2", "message" to "初始化微博失败：${e?.message}"))
                    }
                })
            }
            //腾讯SDK初始化 **************************************************************************************************************************************************
            call.method == tencentSdkSetIsPermissionGranted -> {
                // The Boolean goes straight to the SDK, and the reply is code 1 whatever value was
                // passed.
                val grant = call.arguments as Boolean
                Tencent.setIsPermissionGranted(grant)
                result.success(mapOf("code" to "1", "message" to "设置腾讯SDK授权获取设备成功"))

            }
            call.method == initTencentSdkMethodKey -> {
                //应用程序ID
                val appId = "${(call.arguments as Map<*, *>)["appId"]}"
                val authorities = "${(call.arguments as Map<*, *>)["authorities"]}"
                // The result is stored before the null check, so a failed createInstance clears
                // any earlier instance and the provider then returns null as well.
                tencent = Tencent.createInstance(appId, pluginBinding.applicationContext, authorities)
                getTencentSDKInstance = { tencent }
                if (tencent != null) {
                    result.success(mapOf("code" to "1", "message" to "初始化腾讯SDK成功"))
                } else {
                    result.success(mapOf("code" to "2", "message" to "初始化腾讯SDK失败"))
                }
            }
            //分享到腾讯 ********************************************************************************************************************************************************
            call.method == shareToTencent -> {
                // Both share methods need a map with a "type" entry; shareContent rejects a
                // missing type before any SDK call.
                shareContent(call.arguments as Map<*, *>, "tencent", result)
            }
            //分享到微博**********************************************************************************************************************************************************
            call.method == shareToWeibo -> {
                shareContent(call.arguments as Map<*, *>, "weibo", result)
            }


            else -> result.notImplemented()
        }
    }

    //内容分享
    private fun shareContent(arguments: Map<*, *>, platformType: String, result: Result) {
        // A type that is not a String throws here; a null or "" type gets code -1.
        val type = arguments["type"] as String?
        if (type == null || type.isEmpty()) {
            result.success(mapOf("code" to "-1", "message" to "分享请填写类型"))
            return
        }
        // onMethodCall sets platformType only to "weibo" or "tencent", so no other value reaches
        // this point.
        if (platformType == "weibo") {
            shareWeiBo(arguments, result)
        } else if (platformType == "tencent") {
            shareTencent(arguments, result)
        }
    }

    /// 微博分享
    private fun shareWeiBo(args: Map<*, *>, result: Result) {
        // An "image" type builds an image plus text message on the calling thread, and a "webPage"
        // type builds a link card inside a coroutine; any other type replies code -1.
        val weiBoMultiMessage = WeiboMultiMessage()
        if (args["type"] == "image") {
            //图片
            val imageObject = com.sina.weibo.sdk.api.ImageObject()
            // The image must arrive as raw bytes that BitmapFactory can decode. Null bytes and
            // bytes that do not decode both get code 2 before any text is read.
            val imageBytes = args["image"] as ByteArray?
            val finalImage = imageBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            if (finalImage == null) {
                result.success(mapOf("code" to "2", "message" to "请输入分享的图片"))
                return
            }
            imageObject.setImageData(finalImage)
            weiBoMultiMessage.imageObject = imageObject
            //文字
            val textObject = com.sina.weibo.sdk.api.TextObject()
            // A missing text key yields the literal text "null".
            textObject.text = "${args["text"]}"
            weiBoMultiMessage.textObject = textObject
            // The Activity is looked up only after the message is built; with the default provider
            // it is null, and the reply is code -1.
            if (getApplicationActivity.invoke() != null) {
                // Code 1 reports only that shareMessage was called, not that a post was made; no
                // share outcome is passed back on this path.
                mWBAPI?.shareMessage(getApplicationActivity.invoke()!!, weiBoMultiMessage, false)
                result.success(mapOf("code" to "1", "message" to "已调起微博分享"))
            } else {
                result.success(mapOf("code" to "-1", "message" to "没有可用的Activity"))
            }
        } else if (args["type"] == "webPage") {
            // Reading, decoding and compressing run off the calling thread; the Activity lookup,
            // the share call and the reply move back to the main thread afterward.
            GlobalScope.launch {
                //链接
                val finalImage: ByteArray = if (args["imagePath"] !is String) {
                    val bitmap = BitmapFactory.decodeResource(pluginBinding.applicationContext.resources, R.drawable.share_default_logo)
                    val baos = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                    baos.toByteArray()
                } else {
                    val nativeImage = readByteArray("${args["imagePath"]}")
                    if (nativeImage.isEmpty()) {
                        val bitmap = BitmapFactory.decodeResource(pluginBinding.applicationContext.resources, R.drawable.share_default_logo)
                        val baos = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                        baos.toByteArray()
                    } else {
                        nativeImage
                    }
                }
                val webpage = com.sina.weibo.sdk.api.WebpageObject()
                // A new random identifier is made for every share, so two shares of the same URL
                // get different identify values.
                webpage.identify = UUID.randomUUID().toString()//用于唯一标识一个Webpage。
                webpage.title = "${args["title"]}"//微博标题
                webpage.description = "${args["text"]}"
                // A missing urlPath becomes the link text "null".
                webpage.actionUrl = "${args["urlPath"]}"
                webpage.defaultText = "${args["text"]}"
                // The thumbnail is re-encoded as JPEG at quality 85, whatever format the source
                // image had. Bytes that are no image give the default logo.
                val thumbBitmap = BitmapFactory.decodeByteArray(finalImage, 0, finalImage.size)
                    ?: BitmapFactory.decodeResource(pluginBinding.applicationContext.resources, R.drawable.share_default_logo)
                val thumbStream = ByteArrayOutputStream()
                thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 85, thumbStream)
                webpage.thumbData = thumbStream.toByteArray()
                weiBoMultiMessage.mediaObject = webpage
                // The Activity is fetched again inside the main-thread block, so an Activity that
                // goes away during the background work leads to code -1.
                withContext(Dispatchers.Main) {
                    if (getApplicationActivity.invoke() != null) {
                        mWBAPI?.shareMessage(getApplicationActivity.invoke()!!, weiBoMultiMessage, false)
                        result.success(mapOf("code" to "1", "message" to "已调起微博分享"))
                    } else {
                        result.success(mapOf("code" to "-1", "message" to "没有可用的Activity"))
                    }
                }
            }
        } else {
            result.success(mapOf("code" to "-1", "message" to "不支持的分享类型"))
        }
    }

    ///腾讯QQ
    private fun shareTencent(arguments: Map<*, *>, result: Result) {
        // The QQ-installed check runs before the type check, so even an unsupported type gets
        // "QQ未安装" when QQ is absent.
        if (!Tencent.isSupportShareToQQ(pluginBinding.applicationContext)) {
            result.success(mapOf("code" to "-1", "message" to "QQ未安装"))
            return
        }
        if (arguments["type"] == "image") {
            // Unlike the Weibo paths, the Activity is captured before the coroutine starts, and
            // that same object is used for shareToQQ after the file write.
            val currentActivity = getApplicationActivity.invoke()
            if (currentActivity != null) {
                GlobalScope.launch {
                    // Null bytes reply code 2 on the main thread. The bytes are never decoded
                    // here, so any non-null array is written out as it is.
                    val imageBytes = arguments["image"] as ByteArray?
                    if (imageBytes == null) {
                        withContext(Dispatchers.Main) { result.success(mapOf("code" to "2", "message" to "请输入分享的图片")) }
                        return@launch
                    }
                    // Every image share uses the same cache file name. If toCacheFile returns
                    // null, the template sends the text "null" as the local path.
                    val imageFile = toCacheFile(imageBytes, pluginBinding.applicationContext, "shareQQ.png")
                    val bundle = Bundle()
                    bundle.putString("imageLocalUrl", "${imageFile?.absolutePath}")
                    // getAppName runs on the background coroutine and reads the Activity provider
                    // again, apart from currentActivity.
                    bundle.putString("appName", getAppName())
                    bundle.putInt("req_type", 5)
                    bundle.putInt("cflag", 2)
                    withContext(Dispatchers.Main) {
                        // The reply waits for the listener. The safe call only falls through to
                        // the elvis branch when tencent is null, and that branch replies -1 at
                        // once.
                        tencent?.shareToQQ(currentActivity, bundle, tencentShareListener(result))
                            ?: result.success(mapOf("code" to "-1", "message" to "请先初始化腾讯SDK"))
                    }
                }
            } else {
                result.success(mapOf("code" to "-1", "message" to "没有可用的Activity"))
            }
        } else if (arguments["type"] == "webPage") {
            val currentActivity = getApplicationActivity.invoke()
            if (currentActivity != null) {
                GlobalScope.launch {
                    val bundle = Bundle()
                    bundle.putInt("req_type", 1)
                    bundle.putString("title", "${arguments["title"]}")// 标题
                    bundle.putString("summary", "${arguments["text"]}")// 摘要
                    bundle.putString("targetUrl", "${arguments["urlPath"]}")// 内容地址
                    // A non-blank String imagePath is passed on as given. Any other value,
                    // including "  ", has the default logo encoded as JPEG and sends the path of
                    // its cache file.
                    if (arguments["imagePath"] is String && !"${arguments["imagePath"]}".isBlank()) {
                        bundle.putString("imageUrl", "${arguments["imagePath"]}")// 网络图片地址
                    } else {
                        val bitmap = BitmapFactory
                            .decodeResource(pluginBinding.applicationContext.resources, R.drawable.share_default_logo)
                        val baos = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                        val byteArray = baos.toByteArray()
                        val cacheFile = toCacheFile(byteArray, pluginBinding.applicationContext, "shareDefaultLogo.png")
                        bundle.putString("imageUrl", "${cacheFile?.absolutePath}")// 本地默认图片地址
                    }
                    bundle.putString("appName", getAppName())// 应用名称
                    bundle.putInt("cflag", 2)
                    withContext(Dispatchers.Main) {
                        tencent?.shareToQQ(currentActivity, bundle, tencentShareListener(result))
                            ?: result.success(mapOf("code" to "-1", "message" to "请先初始化腾讯SDK"))
                    }
                }
            } else {
                result.success(mapOf("code" to "-1", "message" to "没有可用的Activity"))
            }
        } else {
            result.success(mapOf("code" to "-1", "message" to "不支持的分享类型"))
        }
    }

    /// 腾讯分享结果回调
    private fun tencentShareListener(result: Result): IUiListener {
        // Each share gets a new listener that holds that call's Result, so QQ's callback completes
        // the Dart future of the share that started it: 1 on complete, 2 on error, 3 on cancel.
        return object : IUiListener {
            //分享成功
            override fun onComplete(response: Any?) {
                result.success(mapOf("code" to "1", "message" to "分享成功"))
            }

            //分享失败
            override fun onError(error: UiError?) {
                // The error object goes into both the log and the reply message through its
                // toString.
                Log.e("QQ分享", "分享失败: $error")
                result.success(mapOf("code" to "2", "message" to "分享失败：$error"))
            }

            //分享取消
            override fun onCancel() {
                result.success(mapOf("code" to "3", "message" to "分享取消"))
            }

            //分享警告
            override fun onWarning(code: Int) {}
        }
    }


    /// 获取App名称
    internal fun getAppName(): String {
        // The label is read through the current Activity's package manager. With no Activity, or
        // on any exception from the lookup, the fixed fallback name is returned.
        val currentActivity = getApplicationActivity.invoke()
        if (currentActivity != null) {
            try {
                val packageManager = currentActivity.packageManager
                val applicationInfo = packageManager.getApplicationInfo(currentActivity.packageName, PackageManager.GET_META_DATA)
                return applicationInfo.loadLabel(currentActivity.packageManager).toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return "示例应用"
    }


    /**
     * Only the handler is cleared here; the SDK fields and the global providers keep their last
     * values after detach.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
