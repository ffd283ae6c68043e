// Stand-in for the Weibo SDK (a sign-in and sharing service that can't run here): the API the plugin calls.
package com.sina.weibo.sdk.openapi

import android.app.Activity
import android.content.Context
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo

interface IWBAPI {
    fun registerApp(context: Context, authInfo: AuthInfo, listener: SdkListener)

    fun shareMessage(activity: Activity, message: WeiboMultiMessage, clientOnly: Boolean)
}
