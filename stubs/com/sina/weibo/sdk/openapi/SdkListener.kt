// Stand-in for the Weibo SDK: how registerApp reports its outcome.
package com.sina.weibo.sdk.openapi

interface SdkListener {
    fun onInitSuccess()

    fun onInitFailure(e: Exception?)
}
