// Stand-in for the Weibo SDK: the text of a share.
package com.sina.weibo.sdk.api

class TextObject {
    var text: String? = null
}
