// Stand-in for the Weibo SDK: registers without a server and hands shares to the Weibo app by intent.
package com.sina.weibo.sdk.openapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo

object WBAPIFactory {
    fun createWBAPI(context: Context): IWBAPI = object : IWBAPI {
        override fun registerApp(context: Context, authInfo: AuthInfo, listener: SdkListener) {
            if (authInfo.appKey.isBlank()) listener.onInitFailure(IllegalArgumentException("appKey is blank"))
            else listener.onInitSuccess()
        }

        // clientOnly is ignored here. The stub always starts the Weibo package, while the SDK may
        // share on the web when Weibo is absent.
        override fun shareMessage(activity: Activity, message: WeiboMultiMessage, clientOnly: Boolean) {
            val page = message.mediaObject
            activity.startActivity(
                Intent(Intent.ACTION_SEND).setPackage("com.sina.weibo")
                    .putExtra("text", message.textObject?.text)
                    .putExtra("image", message.imageObject?.imageData)
                    .putExtra("identify", page?.identify)
                    .putExtra("title", page?.title)
                    .putExtra("description", page?.description)
                    .putExtra("actionUrl", page?.actionUrl)
                    .putExtra("defaultText", page?.defaultText)
                    .putExtra("thumbData", page?.thumbData)
            )
        }
    }
}
