// Stand-in for the QQ SDK: an error reported to IUiListener.onError.
package com.tencent.tauth

class UiError(private val errorCode: Int, private val errorMessage: String?, private val errorDetail: String?) {
    override fun toString() = "errorCode: $errorCode, errorMsg: $errorMessage, errorDetail: $errorDetail"
}
