/*
 * Keeps an activity's photo URL list as Compose state. The list is filled either from an injected
 * list or from the activity detail request. An upload turns each picked Uri into a temporary file
 * and sends it on the IO dispatcher, then saves the merged list back to the activity. photos
 * changes only after that save succeeds. parseImagesJson turns a JSON string array into a list for
 * callers that hold the images as text.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.errorMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 活动相册 ViewModel：支持首屏注入与从接口拉取详情。
 */
class ActivityAlbumViewModel : ViewModel() {

    private val repository = ActivityRemoteRepository()
    private val uploadManager = FileUploadManager()

    var photos by mutableStateOf<List<String>>(emptyList())
        private set

    var isLoading by mutableStateOf(false)
        private set

    var isUploading by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    fun setInitialPhotos(images: List<String>) {
        // Blank entries are removed and duplicates keep their first position, so ["a","","a","b"]
        // becomes ["a","b"]. Loading and error are reset, so an earlier failure is not shown over
        // the injected list.
        photos = images.filter { it.isNotBlank() }.distinct()
        isLoading = false
        error = null
    }

    fun loadPhotos(activityId: String) {
        // A blank id leaves all state untouched and makes no request.
        if (activityId.isBlank()) return
        viewModelScope.launch {
            isLoading = true
            error = null
            when (val result = repository.getActivityDetail(activityId)) {
                is NetworkResult.Success -> {
                    photos = result.data.images.orEmpty().filter { it.isNotBlank() }.distinct()
                }
                is NetworkResult.Error -> {
                    error = result.exception.message
                    // On failure the previous photos are cleared rather than kept.
                    photos = emptyList()
                }
            }
            isLoading = false
        }
    }

    fun uploadPhotos(activityId: String, uris: List<Uri>, context: Context, onResult: (Boolean, String) -> Unit) {
        // A second call while an upload runs, or a call with no Uris, returns without invoking
        // onResult.
        if (activityId.isBlank() || uris.isEmpty() || isUploading) return
        viewModelScope.launch {
            isUploading = true
            error = null
            val uploaded = mutableListOf<String>()
            for (uri in uris) {
                val url = withContext(Dispatchers.IO) {
                    // A Uri that cannot be turned into a file is treated like a failed upload and
                    // skipped.
                    val file = uriToFile(uri, context) ?: return@withContext null
                    try {
                        when (val result = uploadManager.uploadImage(file)) {
                            is NetworkResult.Success -> result.data.url
                            is NetworkResult.Error -> null
                        }
                    } finally {
                        // The temporary file is deleted whether the upload returned a result or
                        // threw.
                        if (file.exists()) file.delete()
                    }
                }
                if (!url.isNullOrBlank()) uploaded.add(url)
            }

            // Failure is reported only when every file failed; with three picks and one failure,
            // the two good URLs still go on to be saved.
            if (uploaded.isEmpty()) {
                isUploading = false
                onResult(false, "图片上传失败")
                return@launch
            }

            // Existing photos come first and new URLs are appended, with duplicates collapsed.
            val nextImages = (photos + uploaded)
                .filter { it.isNotBlank() }
                .distinct()

            when (val result = repository.updateActivityImages(activityId, nextImages)) {
                is NetworkResult.Success -> {
                    photos = nextImages
                    onResult(true, "上传成功")
                }
                is NetworkResult.Error -> {
                    // On a save error photos keeps its old list, so the newly uploaded URLs are
                    // not shown.
                    onResult(false, result.errorMessage() ?: "保存失败")
                }
            }
            isUploading = false
        }
    }

    companion object {
        /**
         * Null, blank or malformed JSON, or a JSON null, all yield an empty list; blank entries
         * are removed but duplicates are kept.
         */
        fun parseImagesJson(json: String?): List<String> {
            if (json.isNullOrBlank()) return emptyList()
            return try {
                Gson().fromJson(json, Array<String>::class.java)?.toList().orEmpty()
                    .filter { it.isNotBlank() }
            } catch (_: Exception) {
                emptyList()
            }
        }
    }
}
