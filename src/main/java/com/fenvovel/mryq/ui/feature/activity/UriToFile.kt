package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * 将内容 Uri 复制为缓存目录中的临时文件，供上传使用。
 * 读取失败（无法打开流、复制出错）时返回 null；调用方用完后自行删除该文件。
 */
fun uriToFile(uri: Uri, context: Context): File? {
    var tmp: File? = null
    return try {
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { src ->
            // Each call gets its own file, so several picked images can be uploaded one after another.
            val name = uri.lastPathSegment?.substringAfterLast('/')?.substringAfterLast('.', "jpg")
                ?.takeIf { it.length in 1..5 } ?: "jpg"
            val file = File.createTempFile("upload_", ".$name", context.cacheDir).also { tmp = it }
            file.outputStream().use { src.copyTo(it) }
            file
        }
    } catch (e: Exception) {
        tmp?.delete()
        null
    }
}

/** 读取选中的图片为临时文件（同 [uriToFile]）。 */
internal fun readFileFromUri(uri: Uri, context: Context): File? = uriToFile(uri, context)

/** 删除上传用的临时文件；文件不存在时不做任何事。 */
internal fun deleteTempFile(file: File) {
    if (file.exists()) file.delete()
}
