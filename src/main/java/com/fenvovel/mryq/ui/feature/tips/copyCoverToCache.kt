/*
 * Copies the image behind a content Uri into a fresh cache file named by user id and timestamp,
 * and returns that file; uploadCustomCover deletes it after use.
 */
package com.fenvovel.mryq.ui.feature.tips

import android.content.Context
import android.net.Uri
import com.fenvovel.mryq.auth.AuthStorage
import java.io.File
import java.io.FileOutputStream

fun copyCoverToCache(context: Context, uri: Uri): File {
    val userId = AuthStorage.getUserId().orEmpty()
    val tmpFile = File(context.cacheDir, "work_cover_${userId}_${System.currentTimeMillis()}.jpg")
    // If the resolver returns no stream, this throws IllegalStateException with this message,
    // which uploadCustomCover shows as a toast.
    checkNotNull(context.contentResolver.openInputStream(uri)) { "无法读取封面图片" }.use { input ->
        FileOutputStream(tmpFile).use { output -> input.copyTo(output) }
    }
    return tmpFile
}
