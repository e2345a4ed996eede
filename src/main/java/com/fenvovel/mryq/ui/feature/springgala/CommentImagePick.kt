/*
 * Turns a picked image Uri into a local file off the main thread, uploads it, and on success
 * appends the returned URL to the comment image list, showing a failure toast otherwise. Once the
 * file exists, it is deleted after the upload attempt, even on error or cancellation. In every
 * outcome the Uri is then dropped from the pending-upload list.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun commentImagePick(
    context: Context,
    commentImages: SnapshotStateList<String>,
    uri: Uri,
    fileUploadManager: FileUploadManager,
    uploadingCommentImages: MutableState<List<Uri>>
) {
    try {
        val preparedFile = withContext(Dispatchers.IO) {
            resolveCommentImageFile(uri, context)
        }

        // A null or missing file ends the call with a toast, and the outer finally still clears
        // the Uri from the pending list.
        if (preparedFile == null || !preparedFile.exists()) {
            CustomToast.failure(context, "图片读取失败")
            return
        }

        try {
            val uploadResult = withContext(Dispatchers.IO) {
                uploadCommentImage(fileUploadManager, preparedFile)
            }
            when (uploadResult) {
                is NetworkResult.Success -> {
                    // A success with no body or a blank url is reported as a failure, so no empty
                    // entry is added.
                    val url = uploadResult.data?.url?.takeIf { it.isNotBlank() }
                    if (url != null) {
                        commentImages.add(url)
                    } else {
                        CustomToast.failure(context, "图片上传失败")
                    }
                }
                is NetworkResult.Error -> {
                    CustomToast.failure(context, "图片上传失败: ${uploadResult.exception.message}")
                }
                else -> {
                    // Any other NetworkResult case is also shown as a failure.
                    CustomToast.failure(context, "图片上传失败")
                }
            }
        } finally {
            // Runs once the file exists, even when the upload throws or is cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                deleteCommentImageFile(preparedFile)
            }
        }
    } catch (e: Exception) {
        CustomToast.failure(context, "图片上传失败: ${e.message}")
    } finally {
        // The image is no longer pending, whatever the outcome
        uploadingCommentImages.value = uploadingCommentImages.value.filter { it != uri }
    }
}
