/*
 * Wraps the user API calls for callers. Calls that return data go through safeApiCall and come
 * back as a Flow of Resource; calls with no body go through safeApiCallUnit and return a
 * NetworkResult<Unit>. The API service is built by NetworkManager by default but can be passed in.
 * Changing the avatar is a chain: the picked image is copied from its content URI into a cache
 * file, uploaded with FileUploadManager, and only the returned URL is sent to the user API.
 */
package com.fenvovel.mryq.api.user

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.model.AddressListResponse
import com.fenvovel.mryq.model.InviteCodeResponse
import com.fenvovel.mryq.model.UpdateAvatarRequest
import com.fenvovel.mryq.model.UpdateUserInfoRequest
import com.fenvovel.mryq.model.UserInfoResponse
import com.fenvovel.mryq.model.UserSummaryResponse
import com.fenvovel.mryq.network.BaseRepository
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.Resource
import com.fenvovel.mryq.network.safeApiCallUnit
import kotlinx.coroutines.flow.Flow
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * 提供当前用户信息相关数据访问
 *
 * - [getUserInfo] 返回当前用户的基本资料
 */
class UserRepository(
    private val api: UserApiService = NetworkManager.create(UserApiService::class.java)
) : BaseRepository() {

    /**
     * Passes userId to the API as given, including null when the caller leaves it out.
     */
    fun getUserInfo(userId: String? = null): Flow<Resource<UserInfoResponse>> =
        safeApiCall { api.getUserInfo(userId) }

    /**
     * 更新用户头像并同步到服务器
     * @param context 应用上下文，用于访问 ContentResolver
     * @param uri 头像图片的 URI
     * @return Flow<Resource<UserInfoResponse>> 如果成功包含最新用户信息，否则为错误
     */
    suspend fun updateAvatar(context: Context, uri: Uri) = safeApiCall {
        // 将文件转换为 File 对象
        val file = uriToFile(context, uri)
        val uploadManager = FileUploadManager()
        Log.d("UserRepository", "上传图片文件路径: $file")
        val result = uploadManager.uploadImage(file)
        Log.d("UserRepository", "上传图片接口返回: $result")
        // Any result other than Success throws here, so the avatar API is not called after a
        // failed upload.
        if (result !is NetworkResult.Success) {
            Log.e("UserRepository", "上传图片失败: $result")
            throw Exception("上传图片失败")
        }
        // After the check above, result is smart-cast to Success, so data can be read here; data
        // itself may be null, hence the safe call on url below.
        val uploadData = result.data
        Log.d("UserRepository", "上传图片成功，返回数据: $uploadData")
        val imageUrl = uploadData?.url
        Log.d("UserRepository", "上传图片成功，图片 URL: $imageUrl")
        // A successful upload that returns no URL also throws, so null never reaches
        // UpdateAvatarRequest.
        if (imageUrl == null) {
            Log.e("UserRepository", "上传图片成功，但未获取到图片 URL")
            throw Exception("上传图片成功，但未获取到图片 URL")
        }
        // This runs only after both checks pass, and its response is the value the returned Flow
        // carries.
        api.updateAvatar(UpdateAvatarRequest(imageUrl))
    }

    /**
     * 将文件转换为 File 对象
     * @param context 应用上下文
     * @param uri 文件的 URI
     * @return File 对象
     */
    private fun uriToFile(context: Context, uri: Uri): File {
        // openInputStream can return null for a URI it cannot open; that case becomes an exception
        // that names the URI.
        val inputStream = context.contentResolver.openInputStream(uri)
            ?: throw Exception("无法读取文件流: $uri")
        // Each call writes to the same name under cacheDir and overwrites the last copy; the file
        // is not deleted here.
        val tempFile = File(context.cacheDir, "temp_avatar.jpg")
        // The nested use blocks close the output stream and then the input stream, even if copyTo
        // throws.
        inputStream.use { input ->
            FileOutputStream(tempFile).use { outputStream ->
                input.copyTo(outputStream)
            }
        }
        return tempFile
    }

    /**
     * 将图片转换为 Base64 编码
     * @param context 应用上下文，用于访问 ContentResolver
     * @param uri 图片的 URI
     * @return Base64 编码的图片字符串
     */
    private fun encodeImageToBase64(context: Context, uri: Uri): String {
        // The whole image is read into memory before it is encoded.
        val inputStream = context.contentResolver.openInputStream(uri)
            ?: throw Exception("无法读取文件流: $uri")
        val byteArrayOutputStream = ByteArrayOutputStream()
        inputStream.use { input ->
            input.copyTo(byteArrayOutputStream)
        }
        val byteArray = byteArrayOutputStream.toByteArray()
        // NO_WRAP yields a single line with no line breaks; for example, 3 input bytes become 4
        // Base64 characters.
        return Base64.encodeToString(byteArray, Base64.NO_WRAP)
    }

    /**
     * 更新用户信息，包括昵称、性别、年龄、简介和地区
     * @param nickname 用户昵称
     * @param gender 用户性别
     * @param age 用户年龄
     * @param bio 用户简介
     * @param location 用户所在地（可选）
     * @param province 用户所在省份（可选）
     * @param city 用户所在城市（可选）
     * @param district 用户所在区县（可选）
     * @return Flow<Resource<UserInfoResponse>> 如果成功包含最新用户信息，否则为错误
     */
    fun updateUserInfo(
        nickname: String?,
        gender: String?,
        age: Int?,
        bio: String?,
        location: String?,
        province: String?,
        city: String?,
        district: String?
    ): Flow<Resource<UserInfoResponse>> = safeApiCall {
        // Every argument goes into the request unchanged, nulls included, with no trimming, unlike
        // updateUserLocation.
        api.updateUserInfo(
            UpdateUserInfoRequest(
                nickname = nickname,
                gender = gender,
                age = age,
                bio = bio,
                location = location,
                province = province,
                city = city,
                district = district
            )
        )
    }

    /**
     * 获取当前用户的邀请码
     */
    fun getInviteCode(): Flow<Resource<InviteCodeResponse>> = safeApiCall {
        api.getInviteCode()
    }

    /**
     * 获取当前用户的地址列表
     */
    fun getAddresses(): Flow<Resource<AddressListResponse>> = safeApiCall {
        api.getAddresses()
    }

    /**
     * 获取用户汇总信息
     */
    fun getUserSummary(userId: String? = null): Flow<Resource<UserSummaryResponse>> = safeApiCall {
        api.getUserSummary(userId)
    }

    /**
     * This is a suspend call that returns its NetworkResult directly instead of a Flow, so it must
     * be called from a coroutine; the Kotlin parameters map to the request's snake_case fields.
     */
    suspend fun verifyRealName(realName: String, idCard: String): NetworkResult<Unit> =
        safeApiCallUnit {
            api.verifyRealName(RealNameVerifyRequest(real_name = realName, id_card_number = idCard))
        }

    fun getRealNameStatus(): Flow<Resource<RealNameStatusResponse>> = safeApiCall {
        api.getRealNameStatus()
    }

    /**
     * 上报用户位置，省份和城市去除首尾空白后为空则不传
     */
    suspend fun updateUserLocation(
        lat: Double,
        lng: Double,
        province: String? = null,
        city: String? = null
    ): NetworkResult<Unit> =
        safeApiCallUnit {
            // For example, province " Guangdong " is sent as "Guangdong", while "   " or null is
            // sent as null; lat and lng are passed through unchanged.
            api.updateUserLocation(
                UpdateUserLocationRequest(
                    location_lat = lat,
                    location_lng = lng,
                    province = province?.trim()?.takeIf { it.isNotBlank() },
                    city = city?.trim()?.takeIf { it.isNotBlank() }
                )
            )
        }
}
