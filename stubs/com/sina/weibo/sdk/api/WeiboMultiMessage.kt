// Stand-in for the Weibo SDK: what one share holds.
package com.sina.weibo.sdk.api

class WeiboMultiMessage {
    var textObject: TextObject? = null
    var imageObject: ImageObject? = null
    var mediaObject: WebpageObject? = null
}
