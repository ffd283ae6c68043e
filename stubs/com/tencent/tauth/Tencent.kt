// Stand-in for the QQ SDK (not served by any registry here): consent, QQ's presence and shares handed to QQ by intent.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import java.io.File

class Tencent private constructor() {
    fun shareToQQ(activity: Activity, params: Bundle, listener: IUiListener) {
        val imageLocalUrl = params.getString("imageLocalUrl")
        if (imageLocalUrl != null && !File(imageLocalUrl).isFile) {
            listener.onError(UiError(-6, "image file not found", imageLocalUrl))
            return
        }
        activity.startActivity(Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE).putExtras(params))
        // Completes as soon as QQ is started, whereas the SDK reports the outcome only after QQ
        // returns its result.
        listener.onComplete(null)
    }

    companion object {
        private const val QQ_PACKAGE = "com.tencent.mobileqq"

        @Volatile
        private var permissionGranted = false

        fun setIsPermissionGranted(granted: Boolean) {
            permissionGranted = granted
        }

        fun createInstance(appId: String, context: Context, authorities: String): Tencent? =
            if (permissionGranted && appId.isNotBlank()) Tencent() else null

        fun isSupportShareToQQ(context: Context): Boolean =
            try {
                context.packageManager.getPackageInfo(QQ_PACKAGE, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
    }
}
