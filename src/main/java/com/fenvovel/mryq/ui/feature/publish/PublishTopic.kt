/*
 * Publishes a topic by turning the form states into one create request. In image mode it first
 * uploads each selected image and collects the returned URLs. In video mode it takes the video
 * URL, cover and duration instead. A successful response shows a toast and calls onBack. A server
 * error or any thrown exception shows a failure toast. The publishing flag is cleared in finally,
 * so it resets on every path.
 */
package com.fenvovel.mryq.ui.feature.publish

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.fenvovel.mryq.api.content.CreateTopicRequest
import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.data.repository.ContentRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.utils.CompressImage
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun publishTopic(
    repository: ContentRemoteRepository,
    context: Context,
    onBack: () -> Unit,
    mediaTypeState: MutableState<TopicMediaType>,
    imageUrisState: MutableState<List<Uri>>,
    videoUrlState: State<String?>,
    videoCoverUrlState: State<String?>,
    titleState: MutableState<String>,
    contentState: MutableState<String>,
    tagIdState: MutableState<String>,
    durationState: State<Int>,
    publishingState: MutableState<Boolean>
) {
    try {
        val mediaUrlList = if (mediaTypeState.value == TopicMediaType.Image && imageUrisState.value.isNotEmpty()) {
            val uploadManager = FileUploadManager()
            val urls = mutableListOf<String>()
            withContext(Dispatchers.IO) {
                // Images upload one after another on the IO dispatcher. A URI whose stream opens
                // as null is skipped. The first failed upload throws through getOrThrow, which
                // aborts the whole publish and reaches the catch below.
                imageUrisState.value.forEach { uri ->
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        val bytes = input.readBytes()
                        // urls.size is the count uploaded so far, so the second image gets suffix
                        // _1, keeping names distinct within one millisecond.
                        val fileName = "topic_${System.currentTimeMillis()}_${urls.size}.jpg"
                        val url = uploadManager.uploadTopicImage(bytes, fileName).getOrThrow()
                        urls.add(url)
                    }
                }
            }
            urls
        } else emptyList<String>()

        // Any video URL left in state is ignored while image mode is selected.
        val videoUrl = if (mediaTypeState.value == TopicMediaType.Video) {
            videoUrlState.value
        } else null

        // A blank cover falls back to the thumbnail generated from the video URL
        val videoCoverUrl = videoUrl?.let {
            videoCoverUrlState.value?.ifBlank { null }
                ?: CompressImage.springProgramCOSVideoThumbnailURL(it)
        }

        val request = CreateTopicRequest(
            title = titleState.value,
            content = contentState.value,
            coverUrl = when (mediaTypeState.value) {
                // The first uploaded image doubles as the cover, or null when nothing was
                // uploaded.
                TopicMediaType.Image -> mediaUrlList.firstOrNull()
                TopicMediaType.Video -> videoCoverUrl
            },
            tagId = tagIdState.value,
            mediaUrlList = mediaUrlList.takeIf { it.isNotEmpty() },
            videoUrl = videoUrl,
            videoCoverUrl = videoCoverUrl,
            videoDuration = if (mediaTypeState.value == TopicMediaType.Video) durationState.value else null
        )

        when (val result = repository.createTopic(request)) {
            is NetworkResult.Success -> {
                CustomToast.success(context, "发布成功")
                onBack()
            }
            is NetworkResult.Error -> {
                // A failure without a message falls back to a generic network-error text.
                CustomToast.failure(context, result.exception.message ?: "网络错误，请稍后重试")
            }
        }
    } catch (e: Exception) {
        CustomToast.failure(context, e.message ?: "发布失败")
    } finally {
        // Runs after success, error and exception alike.
        publishingState.value = false
    }
}
