/*
 * Turns a content Uri into a local File. GroupChatFileResolver and readImageFile delegate to
 * uriToFile, while uriToCacheFile streams the Uri into the cache directory itself.
 */
package com.fenvovel.mryq.ui.feature.message

import android.content.Context
import android.net.Uri
import com.fenvovel.mryq.ui.feature.activity.uriToFile
import java.io.File

internal class GroupChatFileResolver(
    private val uri: Uri,
    private val context: Context
) {
    suspend operator fun invoke(): File? = uriToFile(uri, context)
}

/** 把选中的图片复制为缓存文件，读取失败时为 null。 */
internal suspend fun readImageFile(uri: Uri, context: Context): File? = GroupChatFileResolver(uri, context)()

/** 把 [uri] 的内容复制到缓存目录下名为 [fileName] 的文件；打不开或复制出错时为 null。 */
internal fun uriToCacheFile(context: Context, uri: Uri, fileName: String): File? = try {
    // A null stream makes the result null. An existing cache file with the same name is
    // overwritten.
    context.contentResolver.openInputStream(uri)?.use { input ->
        File(context.cacheDir, fileName).also { file -> file.outputStream().use { input.copyTo(it) } }
    }
} catch (e: Exception) {
    null
}
