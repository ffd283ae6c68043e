/*
 * Reads a file or writes one in the app's cache directory, giving an empty array or null on an
 * IOException instead of throwing.
 */
package com.example.landbridge_share.util

import android.content.Context
import java.io.File
import java.io.IOException

/// 读取文件内容，文件不存在或无法读取时返回空数组
fun readByteArray(path: String): ByteArray =
    try {
        File(path).readBytes()
    } catch (e: IOException) {
        ByteArray(0)
    }

/// 写入应用缓存目录下的文件，无法写入时返回 null
fun toCacheFile(bytes: ByteArray, context: Context, name: String): File? =
    try {
        File(context.cacheDir, name).apply { writeBytes(bytes) }
    } catch (e: IOException) {
        null
    }
