/*
 * Filters location results from the map SDK and uploads them as the user's location.
 * reportLocation runs synchronous gates in order: coordinate validation, caching the point,
 * non-blank province and city, and a login token. Only then does it launch uploadLocationSync on a
 * shared IO scope. uploadLocationSync repeats the token, name and coordinate checks so it can also
 * be awaited directly, and returns true only on a successful response.
 */
package com.talsatec.silverhair.manager

import android.util.Log
import com.google.gson.Gson
import com.fenvovel.mryq.api.user.UpdateUserLocationRequest
import com.fenvovel.mryq.api.user.UserRepository
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.NetworkResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 地理位置分发与上报适配器
 * 负责将高德拿到的 GCJ-02 坐标，转化为后台能用的 lat / lng / province / city
 */
object UserLocationReporter {
    private const val TAG = "UserLocation"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val repository = UserRepository()
    private val gson = Gson()

    fun reportLocation(location: AmapLocationResult, reason: String) {
        // 1. 全局安全拦截！检测是否是假坐标或模拟器，防止污染脏数据
        if (!LocationCoordinateValidator.isAcceptableForUpload(location.lat, location.lng)) {
            val reject = LocationCoordinateValidator.rejectReason(location.lat, location.lng)
            Log.w(TAG, "[$reason] 高德坐标不可用: $reject")
            return
        }

        // 2. 缓存坐标以备后用
        AuthStorage.saveLastLatLng(
            lat = location.lat,
            lng = location.lng,
            province = location.province,
            city = location.city
        )

        // 3. 检查省市完整性
        val province = location.province?.trim().takeUnless { it.isNullOrBlank() }
        // Each name is trimmed first and then dropped if blank, so whitespace-only names count as
        // missing.
        val city = location.city?.trim().takeUnless { it.isNullOrBlank() }
        
        // The coordinates were already cached above, untrimmed. A valid point with a missing
        // province or city is therefore stored but not uploaded; for example, a province of "  "
        // becomes null here.
        if (province == null || city == null) {
            Log.w(TAG, "[$reason] 高德未返回省市，跳过 user/location（lat=${location.lat} lng=${location.lng}）")
            return
        }

        // 4. 检查登录状态
        val token = AuthStorage.getToken()
        if (token.isNullOrBlank()) {
            Log.d(TAG, "[$reason] 暂不上报 user/location：用户未登录")
            return
        }

        // 5. 发起异步网络请求
        scope.launch {
            // The trimmed names replace the raw ones, so " X " is sent as "X".
            val cleanLocation = location.copy(province = province, city = city)
            uploadLocationSync(cleanLocation, reason)
        }
    }

    fun onAmapLocationUpdated(
        lat: Double,
        lng: Double,
        province: String? = null,
        city: String? = null,
        reason: String = "amap"
    ) {
        reportLocation(
            AmapLocationResult(
                lat = lat,
                lng = lng,
                province = province,
                city = city
            ),
            reason
        )
    }

    fun syncCachedAmapLocationIfLoggedIn(reason: String = "cached-amap") {
        // Does no upload and reads no cache; it only logs that the cached point is skipped.
        Log.w(TAG, "[$reason] 跳过缓存上报 user/location，需高德实时定位")
    }

    /**
     * 挂起函数版
     * 返回是否上报成功
     */
    suspend fun uploadLocationSync(location: AmapLocationResult, reason: String): Boolean {
        // 安全兜底：没有 Token 或者省市为空，绝对不允许调用接口
        val token = AuthStorage.getToken()
        if (token.isNullOrBlank()) return false
        // Repeats the gates from reportLocation because this public suspend function may be called
        // without them. Any failure returns false without sending a request.
        val province = location.province?.trim()?.takeIf { it.isNotBlank() } ?: return false
        val city = location.city?.trim()?.takeIf { it.isNotBlank() } ?: return false
        if (!LocationCoordinateValidator.isAcceptableForUpload(location.lat, location.lng)) return false

        // 组装网络请求体
        val request = UpdateUserLocationRequest(
            location_lat = location.lat,
            location_lng = location.lng,
            province = province,
            city = city
        )
        // The request object is built only to log its JSON; the repository call below receives the
        // same four values separately.
        Log.i(TAG, "[$reason] >>> PUT user/location GCJ-02 请求体=${gson.toJson(request)}")

        // 发起挂起请求
        val result = repository.updateUserLocation(
            lat = location.lat,
            lng = location.lng,
            province = province,
            city = city
        )

        // Errors are logged with their exception and returned as false, not rethrown.
        return when (result) {
            is NetworkResult.Success -> {
                Log.i(TAG, "[$reason] <<< user/location 上报成功 lat=${location.lat} lng=${location.lng} province=$province city=$city")
                true
            }
            is NetworkResult.Error -> {
                Log.e(TAG, "[$reason] <<< user/location 上报失败 error=${result.exception.message}", result.exception)
                false
            }
        }
    }
}
