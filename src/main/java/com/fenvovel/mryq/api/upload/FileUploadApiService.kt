package com.fenvovel.mryq.api.upload

import com.fenvovel.mryq.network.ApiResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

// 文件上传相关API接口定义
interface FileUploadApiService {

    // 标准文件上传
    @Multipart
    @POST("upload")
    suspend fun uploadFile(
        @Part file: MultipartBody.Part,
        @Part("folder") folder: RequestBody,
        @Part("file_type") fileType: String? = null
    ): ApiResponse<UploadResponse>

    // 图片上传接口
    @Multipart
    @POST("upload/image")
    suspend fun uploadImage(
        @Part file: MultipartBody.Part
    ): ApiResponse<UploadResponse>

    // COS配置信息获取
    @GET("upload/cos-upload-info")
    suspend fun getCosUploadInfo(
        @Query("folder") folder: String? = null,
        @Query("filename") filename: String,
        @Query("expire_seconds") expireSeconds: Int? = null
    ): ApiResponse<CosUploadInfoData>

    // 上传记录查询
    @GET("upload/records")
    suspend fun getUploadRecords(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 10,
        @Query("file_type") fileType: String? = null
    ): ApiResponse<UploadRecordsResponse>

    // 直接上传到腾讯云COS（使用预签名URL）
    @PUT
    suspend fun uploadDirectToCos(
        @Url url: String,
        @Body file: RequestBody,
        @Header("Content-Type") contentType: String
    ): Response<Unit>
}
