/*
 * Handles picking a video for a program release. It copies the chosen content URI into the app
 * cache, optionally checks it with GalaProgramVideoSpec, and extracts a scaled first-frame
 * thumbnail and the duration. It then requests upload info and PUTs the file to the returned URL.
 * Progress and results are published through StateFlows, chiefly uploadState as VideoUploadState
 * values. The order is onVideoSelected, then uploadVideo, then uploadVideoCover, each in its own
 * viewModelScope coroutine. cachedVideoFile holds the current cached copy, which is replaced on
 * each new selection and deleted on failure or by resetUpload.
 */
package com.fenvovel.mryq.ui.feature.publish

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.upload.FileUploadApiService
import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.isApiSuccessCode
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 发布节目ViewModel
 *
 * 处理视频上传流程：选择视频 -> 获取上传凭证 -> 上传到COS -> 返回视频URL
 */
class ReleaseProgramViewModel : ViewModel() {

    companion object {
        /**
         * Tag used by every log call in this class.
         */
        private const val TAG = "ReleaseProgramVM"
    }

    // 上传 API 服务，首次使用时创建
    private val uploadApiService: FileUploadApiService by lazy {
        // Built on first access, which is the first getCosUploadInfo call in uploadVideo.
        NetworkManager.create(FileUploadApiService::class.java)
    }

    // 上传状态
    private val _uploadState = MutableStateFlow<VideoUploadState>(VideoUploadState.Idle)
    /**
     * Read-only view for the UI; only this class writes _uploadState.
     */
    val uploadState: StateFlow<VideoUploadState> = _uploadState.asStateFlow()

    // 上传成功后的视频 URL
    private val _videoUrl = MutableStateFlow<String?>(null)
    val videoUrl: StateFlow<String?> = _videoUrl.asStateFlow()

    // 缓存当前选择的视频文件（复制到缓存目录，避免 Content URI 权限问题）
    private var cachedVideoFile: File? = null

    // 视频URI（用于显示选择的视频）
    private val _videoUri = MutableStateFlow<Uri?>(null)
    val videoUri: StateFlow<Uri?> = _videoUri.asStateFlow()

    // 视频时长（秒）
    private val _videoDuration = MutableStateFlow<Int?>(null)
    val videoDuration: StateFlow<Int?> = _videoDuration.asStateFlow()

    // 视频封面 URL（第一帧图片上传后的 URL）
    private val _videoCoverUrl = MutableStateFlow<String?>(null)
    val videoCoverUrl: StateFlow<String?> = _videoCoverUrl.asStateFlow()

    // 封面上传中标志
    private val _isUploadingCover = MutableStateFlow(false)
    val isUploadingCover: StateFlow<Boolean> = _isUploadingCover.asStateFlow()

    /** 发布状态（发布按钮加载） */
    private val _isPublishing = MutableStateFlow(false)
    val isPublishing: StateFlow<Boolean> = _isPublishing.asStateFlow()

    /**
     * 当前已就绪的视频 COS 地址；上传异常时状态可能是 Error，但仍以 COS 可访问URL 为准。
     */
    fun resolvedVideoUrl(): String? {
        // Prefers _videoUrl and falls back to the URL carried by a Success state. Both are trimmed
        // and blank counts as missing, so a _videoUrl of "  " leads to the Success check and
        // otherwise to null.
        val fromState = _videoUrl.value?.trim()?.takeIf { it.isNotBlank() }
        if (!fromState.isNullOrBlank()) return fromState
        val success = _uploadState.value as? VideoUploadState.Success
        return success?.videoUrl?.trim()?.takeIf { it.isNotBlank() }
    }

    /** 发布前校验：视频仍在处理或上传 */
    fun isVideoUploading(): Boolean {
        // Preparing, Selected, GettingToken and Uploading count as in progress; Idle, Success,
        // Error and any other state return false.
        return when (_uploadState.value) {
            is VideoUploadState.Preparing,
            is VideoUploadState.Selected,
            is VideoUploadState.GettingToken,
            is VideoUploadState.Uploading -> true
            else -> false
        }
    }

    /**
     * 选择视频后开始上传流程
     * @param uri 视频URI（Content URI）
     * @param context Context
     * @param enforceGalaSpec true 时校验视频规格
     */
    fun onVideoSelected(uri: Uri, context: Context, enforceGalaSpec: Boolean = false) {
        // The whole selection pipeline runs in one coroutine; blocking steps switch to
        // Dispatchers.IO with withContext.
        viewModelScope.launch {
            // Both are declared outside the try so the catch blocks can delete the copy and still
            // attach the preview to the Error state.
            var tempFile: File? = null
            var thumbnailBitmap: Bitmap? = null

            try {
                // Setting Preparing first makes isVideoUploading report true before any I/O
                // starts.
                _uploadState.value = VideoUploadState.Preparing

                // 清理之前的缓存文件
                cachedVideoFile?.delete()
                // Drops the previous selection's cached copy before a new one is made.
                cachedVideoFile = null

                _videoUri.value = uri
                // Clearing the old cover and video URL keeps resolvedVideoUrl from returning the
                // previous video's address while the new one is processed.
                _videoCoverUrl.value = null
                _videoUrl.value = null

                // 获取文件名和MIME类型
                val fileName = getFileName(context, uri) ?: "video_${System.currentTimeMillis()}.mp4"
                // The content resolver may not know the type, in which case video/mp4 is assumed.
                val mimeType = getMimeType(context, uri) ?: "video/mp4"

                // 在IO线程读取文件
                val videoFile = withContext(Dispatchers.IO) {
                    // A null result from the copy is turned into an exception so the generic catch
                    // reports the error.
                    copyUriToCacheFile(context, uri, fileName)
                } ?: throw Exception("无法读取视频，请重新选择")
                tempFile = videoFile

                val fileSize = videoFile.length()
                // A zero-length copy is rejected before any metadata work.
                if (fileSize <= 0) {
                    throw Exception("视频文件为空")
                }

                // 先提取封面，用于失败提示预览；耗时操作放在 IO 线程
                thumbnailBitmap = withContext(Dispatchers.IO) {
                    extractVideoThumbnail(videoFile)
                }

                if (enforceGalaSpec) {
                    // On a spec failure the copy is deleted and the coroutine returns without
                    // uploading. The fixed resolution message is used only when errorMessage is
                    // null.
                    val specResult = GalaProgramVideoSpec.validateVideoFile(videoFile, fileName, mimeType)
                    if (!specResult.isValid) {
                        videoFile.delete()
                        cachedVideoFile = null
                        _uploadState.value = VideoUploadState.Error(
                            specResult.errorMessage ?: "请上传分辨率为 1920×1080 或 1280×720 的视频",
                            thumbnailBitmap,
                        )
                        return@launch
                    }
                }
                // The copy becomes the current cached file only once it has passed the spec check.
                cachedVideoFile = videoFile

                // 提取时长与封面（已在上文提取封面）；时长耗时放在 IO 线程
                val durationSec = withContext(Dispatchers.IO) {
                    // Null when the duration cannot be read; it is stored as-is.
                    extractVideoDuration(videoFile)
                }
                _videoDuration.value = durationSec

                _uploadState.value = VideoUploadState.Selected(
                    uri = uri,
                    fileName = fileName,
                    size = fileSize,
                    thumbnail = thumbnailBitmap
                )

                Log.d(TAG, "视频已选择: $fileName, 大小: $fileSize bytes, 时长: ${durationSec ?: "-"}s")

                // 开始上传（失败时带上封面预览，方便用户确认是否选对视频）
                uploadVideo(context, videoFile, fileName, mimeType, thumbnailBitmap)

            } catch (e: OutOfMemoryError) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
                // reported.
                Log.e(TAG, "选择视频内存不足", e)
                tempFile?.delete()
                cachedVideoFile = null
                _uploadState.value = VideoUploadState.Error(
                    "视频文件过大，请选择较小的视频或缩短时长",
                    thumbnailBitmap
                )
            } catch (e: Exception) {
                Log.e(TAG, "选择视频失败", e)
                tempFile?.delete()
                cachedVideoFile = null
                _uploadState.value = VideoUploadState.Error("选择视频失败: ${e.message}", thumbnailBitmap)
            }
        }
    }

    /**
     * 上传视频：获取上传凭证后上传到 COS
     */
    private fun uploadVideo(
        context: Context,
        videoFile: File,
        fileName: String,
        contentType: String,
        thumbnail: Bitmap? = null
    ) {
        // Launches a separate coroutine, so exceptions raised here are handled by this method's
        // catch, not by the one in onVideoSelected.
        viewModelScope.launch {
            try {
                // 步骤1：获取COS上传凭证
                _uploadState.value = VideoUploadState.GettingToken(thumbnail)
                Log.d(TAG, "========== 开始上传视频 ==========")
                Log.d(TAG, "请求参数: folder=videos, filename=$fileName, expireSeconds=1800")

                // Asks for upload info in the "videos" folder with an expiry of 1800 seconds.
                val response = uploadApiService.getCosUploadInfo(
                    folder = "videos",
                    filename = fileName,
                    expireSeconds = 1800
                )

                // The request counts as failed if isApiSuccessCode rejects the code or data is
                // null. The server message is shown in the Error state.
                if (!isApiSuccessCode(response.code) || response.data == null) {
                    _uploadState.value = VideoUploadState.Error(
                        "获取上传凭证失败: ${response.message}",
                        thumbnail
                    )
                    return@launch
                }

                // Data was checked for null above, which the non-null assertion below relies on.
                val uploadInfo = response.data

                // 步骤2：上传文件到COS
                _uploadState.value = VideoUploadState.Uploading(0, thumbnail)

                // Returns a Boolean; network errors inside uploadToCos become false rather than
                // exceptions.
                val uploadSuccess = uploadToCos(
                    uploadUrl = uploadInfo!!.upload.upload_url,
                    videoFile = videoFile,
                    contentType = contentType
                )

                if (uploadSuccess) {
                    // The stored address is file_url, not the upload URL. A blank value is an
                    // error even though the PUT succeeded.
                    val videoUrl = uploadInfo.upload.file_url.trim()
                    if (videoUrl.isBlank()) {
                        _uploadState.value = VideoUploadState.Error("视频地址为空，请重试", thumbnail)
                        return@launch
                    }
                    // _videoUrl is set before Success, so resolvedVideoUrl and publishProgram see
                    // the URL as soon as the state changes.
                    _videoUrl.value = videoUrl

                    _uploadState.value = VideoUploadState.Success(
                        videoUrl = videoUrl,
                        thumbnail = thumbnail
                    )
                    Log.d(TAG, "========== 视频上传成功 ==========")
                    Log.d(TAG, "最终视频URL: $videoUrl")

                    // 视频上传成功后，上传视频封面
                    uploadVideoCover(context, thumbnail)
                } else {
                    // Reached for non-2xx responses as well as for exceptions swallowed in
                    // uploadToCos.
                    _uploadState.value = VideoUploadState.Error("上传到 COS 失败", thumbnail)
                }
            } catch (e: Exception) {
                Log.e(TAG, "上传失败", e)
                _uploadState.value = VideoUploadState.Error("上传失败: ${e.message}", thumbnail)
            }
        }
    }

    /**
     * 通过 PUT 请求将视频上传到 COS
     */
    private suspend fun uploadToCos(uploadUrl: String, videoFile: File, contentType: String): Boolean {
        // Runs on IO because execute() blocks the calling thread.
        return withContext(Dispatchers.IO) {
            try {
                // A fresh client is built for each upload with longer timeouts: 60 s connect, 120
                // s read and 300 s write.
                val client = OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(300, TimeUnit.SECONDS)  // 视频文件较大，延长超时
                    .build()

                // The body streams straight from the file. toMediaTypeOrNull gives null for a
                // malformed type string.
                val requestBody = videoFile.asRequestBody(contentType.toMediaTypeOrNull())
                val request = Request.Builder()
                    .url(uploadUrl)
                    .put(requestBody)
                    .header("Content-Type", contentType)
                    .build()

                val response = client.newCall(request).execute()
                // isSuccessful means an HTTP status from 200 to 299.
                val success = response.isSuccessful

                Log.d(TAG, "COS 上传结果: ${response.code}, success: $success, size: ${videoFile.length()}")

                if (!success) {
                    Log.e(TAG, "COS 上传失败: ${response.message}")
                }

                // The response is closed before the result is returned.
                response.close()
                success
            } catch (e: Exception) {
                Log.e(TAG, "COS 上传异常", e)
                // Any exception during the request is reported as a plain failure.
                false
            }
        }
    }

    /**
     * 发布节目
     */
    fun publishProgram() {
        // The URL is read before launching. A null or empty value only logs and returns, with no
        // state change.
        val currentUrl = _videoUrl.value
        if (currentUrl.isNullOrEmpty()) {
            Log.e(TAG, "视频 URL 为空，无法发布")
            return
        }
        viewModelScope.launch {
            // isPublishing stays true only while the coroutine body runs; finally resets it even
            // on exceptions.
            _isPublishing.value = true
            try {
                Log.d(TAG, "发布节目，视频 URL: $currentUrl")
            } catch (e: Exception) {
                Log.e(TAG, "发布失败", e)
            } finally {
                _isPublishing.value = false
            }
        }
    }

    /**
     * 重置上传状态
     */
    fun resetUpload() {
        // Returns every exposed flow to its initial value and deletes the cached copy.
        _uploadState.value = VideoUploadState.Idle
        _videoUrl.value = null
        _videoUri.value = null
        _videoDuration.value = null
        _videoCoverUrl.value = null
        _isUploadingCover.value = false
        // 清理缓存文件
        cachedVideoFile?.delete()
        cachedVideoFile = null
    }

    /**
     * 上传视频封面（从视频第一帧提取的图片）
     */
    private fun uploadVideoCover(context: Context, thumbnail: Bitmap?) {
        // Without a thumbnail no cover is uploaded, and isUploadingCover stays false.
        if (thumbnail == null) return
        
        viewModelScope.launch {
            _isUploadingCover.value = true
            try {
                // 将 Bitmap 保存到临时文件
                val coverFile = withContext(Dispatchers.IO) {
                    // A missing user id becomes an empty string, giving a name such as
                    // "cover__<millis>.jpg" in cacheDir.
                    val userId = AuthStorage.getUserId() ?: ""
                    val tempFile = File(context.cacheDir, "cover_${userId}_${System.currentTimeMillis()}.jpg")
                    // The thumbnail is written as a JPEG at quality 90.
                    java.io.FileOutputStream(tempFile).use { out ->
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out)
                    }
                    tempFile
                }
                
                // 使用 FileUploadManager 上传封面图片
                val uploadManager = FileUploadManager()
                // The try/finally deletes the temp file whatever happens. NonCancellable lets the
                // deletion run even if the coroutine was cancelled.
                val result = try {
                    uploadManager.uploadImage(coverFile)
                } finally {
                    // 删除临时文件，上传失败或取消时也删除
                    withContext(NonCancellable + Dispatchers.IO) { coverFile.delete() }
                }
                
                when (result) {
                    is NetworkResult.Success -> {
                        // A Success with null data leaves the cover URL null.
                        _videoCoverUrl.value = result.data?.url
                        Log.d(TAG, "视频封面上传成功: ${_videoCoverUrl.value}")
                    }
                    is NetworkResult.Error -> {
                        Log.e(TAG, "视频封面上传失败", result.exception)
                    }
                    else -> {}
                }
            } catch (e: Exception) {
                // Cover failures are only logged; uploadState stays Success because the video
                // itself is already uploaded.
                Log.e(TAG, "视频封面上传异常", e)
            } finally {
                _isUploadingCover.value = false
            }
        }
    }

    /**
     * 将 URI 内容复制到私有缓存目录（上传时无需 Content URI 权限即可读取）
     */
    private fun copyUriToCacheFile(context: Context, uri: Uri, fileName: String): File? {
        // Writes to cacheDir as "upload_<fileName>", overwriting any file with that name. It
        // returns null when the stream cannot be opened or the copy throws.
        return try {
            val safeFileName = "upload_$fileName"
            val cacheFile = File(context.cacheDir, safeFileName)
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(cacheFile).use { output ->
                    input.copyTo(output, bufferSize = 8192)
                }
            } ?: return null
            cacheFile
        } catch (e: Exception) {
            Log.e(TAG, "复制视频到缓存失败", e)
            null
        }
    }

    /**
     * 获取文件名：用户 ID 加时间戳
     */
    private fun getFileName(context: Context, uri: Uri): String? {
        // The name comes only from the user id and the current time; context and uri are not read.
        return try {
            val userId = AuthStorage.getUserId() ?: ""
            val timestamp = System.currentTimeMillis()
            "${userId}${timestamp}.mp4"
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Reads OpenableColumns.SIZE from the first row. It returns 0 when there is no cursor, no row
     * or no such column, or when the query throws.
     */
    private fun getFileSize(context: Context, uri: Uri): Long {
        return try {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                if (it.moveToFirst() && sizeIndex >= 0) {
                    it.getLong(sizeIndex)
                } else 0
            } ?: 0
        } catch (e: Exception) {
            0
        }
    }

    private fun getMimeType(context: Context, uri: Uri): String? {
        // ContentResolver.getType returns null when the provider reports no type.
        return context.contentResolver.getType(uri)
    }

    /**
     * 提取视频时长（秒）
     */
    private fun extractVideoDuration(file: File): Int? {
        // The retriever is released in finally on both success and failure.
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            val durationMs = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
            // Milliseconds become whole seconds by integer division, with a floor of 1: 1500 ms
            // gives 1, and 400 ms gives 0, raised to 1. Missing or non-numeric metadata gives
            // null.
            durationMs?.let { (it / 1000L).toInt().coerceAtLeast(1) }
        } catch (e: Exception) {
            Log.e(TAG, "提取视频时长失败", e)
            null
        } finally {
            retriever.release()
        }
    }

    /**
     * 提取视频第一帧作为封面（内存安全版本）
     */
    private fun extractVideoThumbnail(file: File): Bitmap? {
        // The same retriever pattern as extractVideoDuration; any failure yields a null thumbnail.
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            
            // 使用 OPTION_CLOSEST_SYNC 只取关键帧，内存占用更小
            val frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            
            // 对大图进行缩放，避免内存溢出
            frame?.let { scaleThumbnail(it, 720) }
        } catch (e: Exception) {
            Log.e(TAG, "提取视频封面失败", e)
            null
        } finally {
            retriever.release()
        }
    }

    /**
     * 缩放封面图，避免内存溢出
     * @param source 原始位图
     * @param maxSize 最大尺寸（宽或高）
     */
    private fun scaleThumbnail(source: Bitmap, maxSize: Int = 720): Bitmap {
        val width = source.width
        val height = source.height
        
        // 如果图片已经很小，直接返回
        if (width <= maxSize && height <= maxSize) {
            // Images already within maxSize on both sides are returned unchanged, as the same
            // instance.
            return source
        }
        
        // 按比例缩放
        val scale = minOf(
            maxSize / width.toFloat(),
            maxSize / height.toFloat()
        )
        
        // Scale is the smaller of maxSize/width and maxSize/height, keeping the aspect ratio. For
        // 1920×1080 at 720 the factors are 0.375 and 0.667, so scale is 0.375 and the result is
        // 720×405. Each side is kept at least 1 pixel.
        val newWidth = (width * scale).toInt().coerceAtLeast(1)
        val newHeight = (height * scale).toInt().coerceAtLeast(1)
        
        // The true flag turns on filtering while scaling.
        val scaled = Bitmap.createScaledBitmap(source, newWidth, newHeight, true)
        
        // 如果创建了新 Bitmap，回收原始的
        if (scaled != source) {
            // The source is recycled only when a different bitmap came back, so callers must use
            // just the returned bitmap.
            source.recycle()
        }
        
        return scaled
    }
}
