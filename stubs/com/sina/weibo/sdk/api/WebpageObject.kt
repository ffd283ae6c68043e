// Stand-in for the Weibo SDK: a shared web page.
package com.sina.weibo.sdk.api

class WebpageObject {
    var identify: String? = null
    var title: String? = null
    var description: String? = null
    var actionUrl: String? = null
    var defaultText: String? = null
    var thumbData: ByteArray? = null
}
