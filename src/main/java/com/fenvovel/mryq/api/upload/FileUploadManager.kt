/*
 * Uploads images, audio and general files for the app and lists earlier uploads. Images and
 * general files go to the API service as multipart parts through safeApiCall. Audio first fetches
 * COS upload info from the API and checks the file size against the limit it returns. It then PUTs
 * the raw bytes to the returned URL with its own OkHttp client and builds the UploadResponse
 * locally. The Uri entry points copy the content into the cache directory, run one of the File
 * uploads, map the NetworkResult to an UploadResult and delete the copy afterwards.
 */
package com.fenvovel.mryq.api.upload

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 文件上传管理器
 * 
 * 图片和普通文件通过接口上传，音频通过 COS 直传
 */
class FileUploadManager {
    
    /**
     * Evaluated on every access, so each use of apiService calls NetworkManager.create again.
     */
    private val apiService: FileUploadApiService
        get() = NetworkManager.create(FileUploadApiService::class.java)
    
    /**
     * 上传图片
     * 
     * @param file 图片文件
     * @return 上传结果
     */
    suspend fun uploadImage(file: File): NetworkResult<UploadResponse> {
        // 验证文件类型
        val allowedExtensions = listOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "svg")
        // Takes the text after the last dot and lowercases it: "Photo.JPG" gives "jpg", "a.tar.gz"
        // gives "gz", and a name with no dot gives "", which no allowlist accepts.
        val extension = file.name.substringAfterLast('.', "").lowercase()
        
        // The format is judged by file name only, never by content, and a rejection returns before
        // any request is made.
        if (!allowedExtensions.contains(extension)) {
            return NetworkResult.Error(
                Exception("不支持的图片格式，仅支持：${allowedExtensions.joinToString()}")
            )
        }
        
        // 创建 MultipartBody.Part
        val requestFile = file.asRequestBody("image/*".toMediaType())
        // Sent under form field "file", with the local file name as the filename.
        val filePart = MultipartBody.Part.createFormData("file", file.name, requestFile)
        
        // The outcome of the service call is returned as a NetworkResult instead of being thrown.
        return safeApiCall {
            apiService.uploadImage(filePart)
        }
    }
    
    /**
     * 上传音频（使用 COS 直传）
     * 
     * 流程：
     * 1. 获取 COS 上传凭证
     * 2. 直接上传到 COS
     * 
     * @param file 音频文件
     * @return 上传结果
     */
    suspend fun uploadAudio(file: File): NetworkResult<UploadResponse> {
        // 验证文件类型
        val allowedExtensions = listOf("mp3", "m4a", "wav", "amr", "pcm", "aac")
        // This list includes "aac", which uploadFile's allowlist does not, so an .aac file passes
        // here but is rejected there.
        val extension = file.name.substringAfterLast('.', "").lowercase()
        
        if (!allowedExtensions.contains(extension)) {
            return NetworkResult.Error(
                Exception("不支持的音频格式，仅支持：${allowedExtensions.joinToString()}")
            )
        }
        
        android.util.Log.d("FileUploadManager_DEBUG", "开始使用 COS 直传音频 -> 文件名: ${file.name}")
        
        // 第一步：获取 COS 上传凭证
        val cosResult = safeApiCall {
            // Asks for upload info for category "audio" and this file name. The response supplies
            // config.max_file_size, upload.upload_url and upload.file_url, which are used below.
            apiService.getCosUploadInfo("audio", file.name)
        }
        
        if (cosResult !is NetworkResult.Success) {
            // The message comes from the Error's exception, or falls back to a fixed text when
            // there is none.
            val errorMsg = when (cosResult) {
                is NetworkResult.Error -> cosResult.exception?.message ?: "获取上传凭证失败"
                else -> "获取上传凭证失败"
            }
            android.util.Log.e("FileUploadManager_DEBUG", "获取 COS 凭证失败: $errorMsg")
            return NetworkResult.Error(Exception("获取上传凭证失败: $errorMsg"))
        }
        
        val cosData = (cosResult as NetworkResult.Success).data
        
        // 检查文件大小限制
        if (file.length() > cosData.config.max_file_size) {
            // The limit is in bytes and is shown in whole MB by integer division: 10485760 shows
            // as 10, and a 15.5 MB limit shows as 15.
            return NetworkResult.Error(
                Exception("文件太大，超过限制：${cosData.config.max_file_size / 1024 / 1024} MB")
            )
        }
        
        // 第二步：直接上传到 COS（使用 COS 凭证，不带 JWT）
        // 根据扩展名设置正确的 MIME type
        val mimeType = when (extension) {
            "mp3" -> "audio/mpeg"
            "m4a" -> "audio/mp4"
            "wav" -> "audio/wav"
            else -> "audio/*"
        }
        
        // Only the first 50 characters of the upload URL are logged.
        android.util.Log.d("FileUploadManager_DEBUG", "获取凭证成功，开始直传 COS, URL: ${cosData.upload.upload_url.take(50)}...")
        
        return try {
            // uploadDirectToCos blocks on execute(), so it runs on the IO dispatcher rather than
            // the caller's.
            val response = withContext(Dispatchers.IO) { uploadDirectToCos(cosData.upload.upload_url, file, mimeType) }
            
            // use closes the response once the status is checked. The body is never read.
            response.use { res ->
                if (res.isSuccessful) {
                    // The returned address is the file_url from the upload info, not anything in
                    // the COS response. The size is read again from the file.
                    android.util.Log.d("FileUploadManager_DEBUG", "COS 直传成功！最终文件地址: ${cosData.upload.file_url}")
                    
                    // 构造返回结果
                    NetworkResult.Success(
                        UploadResponse(
                            cosData.upload.file_url,  // 直接使用这个地址
                            file.name,
                            file.length(),
                            "audio"
                        )
                    )
                } else {
                    android.util.Log.e("FileUploadManager_DEBUG", "COS 直传失败: HTTP ${res.code}")
                    
                    // Any non-2xx status becomes an Error carrying the HTTP code.
                    NetworkResult.Error(Exception("COS直传失败: HTTP ${res.code}"))
                }
            }
        } catch (e: Exception) {
            // Catches exceptions thrown by the PUT itself, such as timeouts or connection
            // failures, and returns them as an Error.
            android.util.Log.e("FileUploadManager_DEBUG", "COS 直传异常", e)
            NetworkResult.Error(e)
        }
    }
    
    /**
     * 使用 OkHttp 直接上传到 COS（不带 JWT，使用 COS 凭证）
     * 
     * @param uploadUrl COS 凭证中的上传 URL
     * @param file 要上传的文件
     * @param mimeType MIME 类型
     * @return OkHttp Response
     */
    private fun uploadDirectToCos(uploadUrl: String, file: File, mimeType: String): okhttp3.Response {
        // A new client is built for each call and is separate from NetworkManager, so none of its
        // headers are added. Timeouts are 30 s to connect, 60 s to read and 120 s to write.
        val client = okhttp3.OkHttpClient.Builder()
            .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
            .build()
        
        // A PUT of the raw file bytes, with the Content-Type header set to the same MIME type as
        // the body.
        val request = okhttp3.Request.Builder()
            .url(uploadUrl)
            .put(file.asRequestBody(mimeType.toMediaType()))
            .header("Content-Type", mimeType)
            .build()
        
        // Synchronous call. The caller owns the returned Response and must close it, as
        // uploadAudio does with use.
        return client.newCall(request).execute()
    }
    
    /**
     * 上传普通文件
     * 
     * @param file 文件
     * @param folder 存储文件夹
     * @param fileType 文件类型 (可选)
     * @return 上传结果
     */
    suspend fun uploadFile(
        file: File,
        folder: String = "uploads",
        fileType: String? = null
    ): NetworkResult<UploadResponse> {
        val extension = file.name.substringAfterLast('.', "").lowercase()
        
        // 记录文件扩展名
        android.util.Log.d("FileUploadManager", "准备上传普通文件 -> 文件名: ${file.name}, 扩展名: $extension, folder: $folder, fileType: $fileType")

        // 验证文件类型
        val allowedExtensions = listOf(
            // 图片
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "svg",
            // 音频
            "mp3", "m4a", "wav", "amr", "pcm",
            // 视频
            "mp4", "mov"
        )
        
        // This allowlist differs from the image and audio ones: it adds mp4 and mov but has no
        // aac.
        if (!allowedExtensions.contains(extension)) {
            android.util.Log.e("FileUploadManager", "文件后缀名被本地拦截: $extension")
            return NetworkResult.Error(
                Exception("不支持的文件格式，仅支持：${allowedExtensions.joinToString()}")
            )
        }
        
        // 创建 MultipartBody.Part
        val requestFile = file.asRequestBody("multipart/form-data".toMediaType())
        // The part's own content type is declared as multipart/form-data rather than the file's
        // real type.
        val filePart = MultipartBody.Part.createFormData("file", file.name, requestFile)
        
        // 创建 folder 参数
        val folderPart = folder.toRequestBody("text/plain".toMediaType())
        
        return safeApiCall {
            // fileType is passed through unchanged, including when it is null.
            apiService.uploadFile(filePart, folderPart, fileType)
        }
    }
    
    /**
     * 从 Uri 上传普通文件：先复制到缓存目录，再走 uploadFile(file, …)；缓存文件用后删除。
     */
    suspend fun uploadFile(
        context: Context,
        uri: Uri,
        fileType: String? = null
    ): UploadResult = uploadFromUri(context, uri) { file -> uploadFile(file, fileType = fileType) }

    /**
     * 上传话题图片（upload/image）：bytes go out under fileName; the result is the file URL.
     */
    suspend fun uploadTopicImage(bytes: ByteArray, fileName: String): Result<String> {
        // No extension check is done here. The bytes and fileName go out exactly as given.
        val part = MultipartBody.Part.createFormData("file", fileName, bytes.toRequestBody("image/*".toMediaType()))
        // A Success with null data or a blank url is still turned into a failure.
        return when (val result = safeApiCall { apiService.uploadImage(part) }) {
            is NetworkResult.Success -> result.data?.url?.takeIf { it.isNotBlank() }?.let { Result.success(it) }
                ?: Result.failure(Exception("图片上传失败"))
            is NetworkResult.Error -> Result.failure(result.exception)
        }
    }

    /**
     * 从 Uri 上传图片（upload/image）。
     */
    suspend fun uploadImageFromUri(context: Context, uri: Uri): UploadResult =
        uploadFromUri(context, uri) { file -> uploadImage(file) }

    private suspend fun uploadFromUri(
        context: Context,
        uri: Uri,
        upload: suspend (File) -> NetworkResult<UploadResponse>
    ): UploadResult {
        // A failed copy returns an Error before any upload is attempted.
        val file = withContext(Dispatchers.IO) { copyUriToCache(context, uri) }
            ?: return UploadResult.Error(Exception("读取文件失败"))
        // The finally block deletes the cache copy whether the upload succeeds, returns an Error
        // or throws.
        return try {
            when (val result = upload(file)) {
                is NetworkResult.Success -> {
                    val data = result.data
                    // A successful response without a usable address is treated as an error.
                    if (data == null || data.url.isBlank()) {
                        UploadResult.Error(Exception("上传失败：未返回文件地址"))
                    } else {
                        // The returned url fills both of the first two UploadedFile fields.
                        UploadResult.Success(UploadedFile(data.url, data.url, data.filename, data.size, data.type))
                    }
                }
                is NetworkResult.Error -> UploadResult.Error(result.exception)
            }
        } finally {
            file.delete()
        }
    }

    // The cache file keeps the source's extension (from its name or MIME type), which the upload
    // methods check.
    private fun copyUriToCache(context: Context, uri: Uri): File? = runCatching {
        val resolver = context.contentResolver
        // File Uris take the name from the last path segment. Other Uris query the resolver's
        // DISPLAY_NAME column.
        val displayName = if (uri.scheme == "file") {
            uri.lastPathSegment
        } else {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }
        // "voice.m4a" gives "m4a". With no extension in the name, the MIME type is mapped instead,
        // such as "image/png" giving "png". If neither works, "jpg" is used.
        val extension = displayName?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() }
            ?: resolver.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            ?: "jpg"
        // The name combines the current milliseconds with the Uri's hash to keep concurrent copies
        // apart.
        val target = File(context.cacheDir, "upload_${System.currentTimeMillis()}_${uri.hashCode()}.$extension")
        // A null stream returns null before the target file is created.
        val input = resolver.openInputStream(uri) ?: return@runCatching null
        try {
            // use closes both the input and output streams, even on failure.
            input.use { source -> target.outputStream().use { source.copyTo(it) } }
        } catch (e: Exception) {
            // A copy that fails partway leaves no partial file behind.
            target.delete()
            // Rethrowing lets runCatching turn the failure into null. Any other exception in this
            // block, such as from the query, also yields null.
            throw e
        }
        target
    }.getOrNull()

    /**
     * 获取上传记录
     * 
     * @param page 页码
     * @param pageSize 每页数量
     * @param fileType 文件类型过滤
     * @return 上传记录列表
     */
    suspend fun getUploadRecords(
        page: Int = 1,
        pageSize: Int = 20,
        fileType: String? = null
    ): NetworkResult<UploadRecordsResponse> {
        // The paging arguments go straight to the service, defaulting to page 1 with 20 items per
        // page.
        return safeApiCall {
            apiService.getUploadRecords(page, pageSize, fileType)
        }
    }
}
