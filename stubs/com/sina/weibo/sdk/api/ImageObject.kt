// Stand-in for the Weibo SDK: the image of a share, kept as PNG bytes.
package com.sina.weibo.sdk.api

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

class ImageObject {
    var imageData: ByteArray? = null

    fun setImageData(bitmap: Bitmap) {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        imageData = out.toByteArray()
    }
}
