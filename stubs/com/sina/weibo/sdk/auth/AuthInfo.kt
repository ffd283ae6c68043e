// Stand-in for the Weibo SDK: the app's registration details.
package com.sina.weibo.sdk.auth

import android.content.Context

class AuthInfo(context: Context, val appKey: String, redirectUrl: String, scope: String)
