/*
 * Publishes a moment: it uploads the selected images, builds a CreateMomentRequest from the form's
 * Compose state holders, and sends the request through the repository. Form values are read at
 * call time, and isPublishing is the only one written; the finally block sets it false on every
 * path. An upload failure or any other exception stops the publish with a failure toast, while a
 * repository Error shows its own message instead.
 */
package com.fenvovel.mryq.ui.feature.publish

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.fenvovel.mryq.api.content.CreateMomentRequest
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.api.upload.UploadResult
import com.fenvovel.mryq.data.repository.ContentRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.components.normalizeFeedAuthor
import com.fenvovel.mryq.utils.CustomToast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun publishMoment(
    hasImages: Boolean,
    context: Context,
    repository: ContentRemoteRepository,
    onPublishSuccess: (FeedItemData) -> Unit,
    selectedMediaType: MutableState<MomentMediaType>,
    selectedImageUris: MutableState<List<Uri>>,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    content: MutableState<String>,
    videoUrl: State<String?>,
    locationName: MutableState<String>,
    locationAddress: MutableState<String>,
    isAiGenerated: MutableState<Boolean>,
    isPublishing: MutableState<Boolean>
) {
    try {
        // ---------------------------------------------------
        // 1. 处理图片上传
        // ---------------------------------------------------
        var imageUrls: List<String> = emptyList()

        // Uploads run only for image moments that have images; otherwise imageUrls stays empty and
        // is sent as null.
        if (selectedMediaType.value == MomentMediaType.Image && hasImages) {
            // 初始化上传管理器
            val fileUploadManager = FileUploadManager()
            val uploadedUrls = mutableListOf<String>()

            // Each image is uploaded in turn off the main thread, so uploadedUrls keeps the
            // selection order; for example, three URIs give three URLs in that same order.
            withContext(Dispatchers.IO) {
                // 遍历上传所有选中的图片
                for (uri in selectedImageUris.value) {
                    // The first Error throws out of the loop, so URLs already uploaded are dropped
                    // and no request is sent.
                    when (val result = fileUploadManager.uploadImageFromUri(context, uri)) {
                        is UploadResult.Success -> {
                            uploadedUrls.add(result.url) // 收集 URL
                        }
                        is UploadResult.Error -> {
                            // 任何一张图上传失败，都中断发布并提示
                            throw Exception("图片上传失败: ${result.exception.message}")
                        }
                    }
                }
            }
            imageUrls = uploadedUrls // 拿到上传后的 URL 列表
        }

        // Location is resolved from the current latitude and longitude values after the uploads
        // finish, and either value may be null.
        val publishLocation = resolveMomentPublishLocation(
            context = context,
            latitude = latitude.value,
            longitude = longitude.value
        )

        // ---------------------------------------------------
        // 2. 构建请求参数
        // ---------------------------------------------------
        val request = CreateMomentRequest(
            content = content.value.ifBlank { null },        // 文本内容 (空转 null)
            imageUrls = imageUrls.takeIf { it.isNotEmpty() },           // 图片 URL 列表
            videoUrl = if (selectedMediaType.value == MomentMediaType.Video) videoUrl.value else null, // 视频 URL
            privacy = "public",                     // 隐私级别
            latitude = publishLocation.lat,
            longitude = publishLocation.lng,
            locationName = locationName.value.ifBlank { null },
            locationAddress = locationAddress.value.ifBlank { null },
            isAiGenerated = isAiGenerated.value
        )

        // ---------------------------------------------------
        // 3. 发送网络请求
        // ---------------------------------------------------
        when (val result = repository.createMoment(request)) {
            is NetworkResult.Success -> {
                CustomToast.success(context, "发布成功")
                // The success toast is shown before the callback receives the created item, which
                // first passes through normalizeFeedAuthor.
                onPublishSuccess(result.data.normalizeFeedAuthor())
            }
            is NetworkResult.Error -> {
                CustomToast.failure(context, result.exception.message ?: "网络错误，请稍后重试")
            }
        }
    } catch (e: Exception) {
        // Catches upload failures and exceptions from the request step; an exception with no
        // message falls back to a generic failure text.
        CustomToast.failure(context, e.message ?: "发布失败")
    } finally {
        // 恢复发布状态
        isPublishing.value = false
    }
}
