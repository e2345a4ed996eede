/*
 * Gets one GCJ-02 position from the AMap SDK and, through refresh, passes it to
 * UserLocationReporter; the system location provider is never used as a fallback. refresh starts a
 * main-thread coroutine guarded by isRunning, checks permission, initializes
 * DeferredAppInitializer and calls locateRealtime. locateRealtime runs locateWithAmap up to
 * maxAttempts times, pausing between tries. Each attempt creates its own AMapLocationClient and
 * turns its listener callback into a suspend result. The client is destroyed on a result, on a
 * start failure or on cancellation.
 */
package com.talsatec.silverhair.manager

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.talsatec.silverhair.init.DeferredAppInitializer
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 应用级高德定位（lat/lng 仅 GCJ-02）。
 * 失败时 locateRealtime 只走高德最多 maxAttempts 次，不使用系统定位（WGS84 与高德 GCJ-02 不一致）。
 */
object AppLocationFetcher {

    private const val TAG = "AppLocation"
    /**
     * With a SupervisorJob, a failed refresh coroutine does not cancel the scope, so later refresh
     * calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Lets refresh skip calls while an earlier refresh coroutine is still running. It is reset in
     * the finally block, so an early permission return or an exception does not leave it set.
     */
    @Volatile
    private var isRunning = false

    private const val MAX_AMAP_ATTEMPTS = 3
    private const val RETRY_DELAY_MS = 2_000L
    /**
     * Passed to the SDK as httpTimeOut, in milliseconds, for each attempt.
     */
    private const val AMAP_TIMEOUT_MS = 15_000L

    /** 异步高德定位并上报 user/location；lat/lng 仅高德 GCJ-02 */
    fun refresh(context: Context, reason: String) {
        Log.i(TAG, "[$reason] 触发高德定位刷新（仅 GCJ-02 用于上报）")

        // An overlapping call is dropped, not queued. Its reason string is only logged.
        if (isRunning) {
            Log.d(TAG, "[$reason] 高德定位进行中，等待本次结果")
            return
        }

        scope.launch {
            isRunning = true
            try {
                // Everything below uses the application context, so no Activity passed in is kept
                // by the coroutine or the SDK client.
                val app = context.applicationContext
                if (!hasLocationPermission(app)) {
                    Log.e(TAG, "[$reason] 无定位权限，跳过 user/location")
                    return@launch
                }

                // Runs before any AMapLocationClient is created. locateRealtime calls it again, so
                // it is reached twice on this path.
                DeferredAppInitializer.init(app)
                val result = locateRealtime(
                    context = app,
                    reason = reason,
                    maxAttempts = MAX_AMAP_ATTEMPTS
                )
                if (result != null) {
                    // The reason is suffixed with "/amap" to tag where the reported fix came from.
                    UserLocationReporter.reportLocation(result, "$reason/amap")
                    return@launch
                }

                Log.e(
                    TAG,
                    "[$reason] 高德定位失败（已重试 $MAX_AMAP_ATTEMPTS 次），不使用系统定位兜底。" +
                        "系统 GPS 为 WGS84，与高德 GCJ-02 不一致；模拟器请用真机或 Extended Controls 设国内坐标测试"
                )
            } finally {
                isRunning = false
            }
        }
    }

    /** 已同意隐私后随路由刷新定位：仅在已有定位权限时刷新并上报 */
    fun refreshLocationForPrivacyRoute(context: Context, activity: android.app.Activity) {
        // Permission is checked against the activity here and again inside refresh against the
        // application context.
        if (hasLocationPermission(activity)) refresh(context, "route")
    }

    fun hasLocationPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Either fine or coarse permission is enough to attempt AMap location.
        return fine || coarse
    }

    /**
     * 仅高德，最多尝试 maxAttempts 次，全败返回 null（不用系统定位）。
     */
    suspend fun locateRealtime(
        context: Context,
        reason: String,
        needAddress: Boolean = true,
        maxAttempts: Int = MAX_AMAP_ATTEMPTS,
        timeoutMs: Long = AMAP_TIMEOUT_MS
    ): AmapLocationResult? {
        val app = context.applicationContext
        if (!hasLocationPermission(app)) {
            Log.w(TAG, "[$reason] 无定位权限，跳过高德定位")
            return null
        }

        DeferredAppInitializer.init(app)

        // Values of zero or below still give one attempt. With the default of 3, attempts run as
        // 1, then wait 2 s, 2, then wait 2 s, 3. That adds 4 s of delay on top of each attempt's
        // own time before null is returned.
        val attempts = maxAttempts.coerceAtLeast(1)
        for (attempt in 0 until attempts) {
            val n = attempt + 1
            if (attempt > 0) {
                delay(RETRY_DELAY_MS)
            }
            val result = locateWithAmap(app, reason, n, needAddress, timeoutMs)
            if (result != null) {
                Log.i(
                    TAG,
                    "[$reason] 高德定位成功(attempt-$n) GCJ-02 lat=${result.lat} lng=${result.lng} province=${result.province} city=${result.city}"
                )
                return result
            }
        }
        Log.w(TAG, "[$reason] 高德定位失败，已重试 $maxAttempts 次")
        return null
    }

    /** 等同于使用默认参数的 locateRealtime */
    suspend fun locateOnce(context: Context, reason: String): AmapLocationResult? =
        locateRealtime(context, reason)

    private suspend fun locateWithAmap(
        context: Context,
        reason: String,
        attempt: Int,
        needAddress: Boolean = true,
        timeoutMs: Long = AMAP_TIMEOUT_MS
    ): AmapLocationResult? = suspendCancellableCoroutine { cont ->
        val client = try {
            // A fresh client is made for every attempt. If the constructor throws, the attempt
            // resumes with null and the loop moves on.
            AMapLocationClient(context)
        } catch (e: Exception) {
            Log.e(TAG, "[$reason] 第${attempt}次创建 AMapLocationClient 失败", e)
            cont.resume(null)
            return@suspendCancellableCoroutine
        }

        // If the caller's coroutine is cancelled while waiting, the client is stopped and
        // destroyed here instead of in the listener.
        cont.invokeOnCancellation {
            cleanupClient(client)
        }

        val option = AMapLocationClientOption().apply {
            locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            // Single-shot mode, so the listener is expected to fire once per client.
            isOnceLocation = true
            isOnceLocationLatest = true
            isNeedAddress = needAddress
            httpTimeOut = timeoutMs.toInt()
        }
        client.setLocationOption(option)

        client.setLocationListener(object : AMapLocationListener {
            override fun onLocationChanged(location: AMapLocation?) {
                // Guards against resuming twice, for example after cancellation or on a repeated
                // callback.
                if (cont.isCompleted) return
                // The client is released before resuming, whether the location is null or valid.
                cleanupClient(client)
                if (location == null) {
                    Log.w(TAG, "[$reason] 第${attempt}次高德返回 null")
                    cont.resume(null)
                    return
                }
                Log.i(
                    TAG,
                    "[$reason] 第${attempt}次高德回调 code=${location.errorCode} info=${location.errorInfo} " +
                        "lat=${location.latitude} lng=${location.longitude} province=${location.province} city=${location.city} " +
                        describeAmapError(location.errorCode, location.errorInfo)
                )
                // fromAmap yields null for an unusable fix. The validator is asked only for a log
                // message, and null still goes back to the retry loop.
                val result = AmapLocationResult.fromAmap(location)
                if (result == null) {
                    val reject = LocationCoordinateValidator.rejectReason(location.latitude, location.longitude)
                    if (reject != null) {
                        Log.w(TAG, "[$reason] 第${attempt}次高德坐标不可用: $reject")
                    }
                }
                cont.resume(result)
            }
        })

        try {
            client.startLocation()
        } catch (e: Exception) {
            Log.e(TAG, "[$reason] 第${attempt}次高德 startLocation 失败", e)
            // If startLocation throws, the listener will not resume the coroutine, so cleanup and
            // resume(null) happen here.
            cleanupClient(client)
            cont.resume(null)
        }
    }

    /**
     * Each call has its own try, so onDestroy still runs if stopLocation throws.
     */
    private fun cleanupClient(client: AMapLocationClient) {
        try {
            client.stopLocation()
        } catch (_: Exception) {
        }
        try {
            client.onDestroy()
        } catch (_: Exception) {
        }
    }

    /**
     * Known codes map to fixed Chinese messages. Anything else falls back to the SDK's errorInfo,
     * or to a code label when that is blank or null. For example, 13 gives "请开启 GPS/位置服务", and 99
     * with a blank errorInfo gives "未知(code=99)".
     */
    fun describeAmapError(errorCode: Int, errorInfo: String?): String = when (errorCode) {
        0 -> "成功"
        4, 2 -> "网络异常"
        12 -> "缺少定位权限"
        7 -> "高德 Key 无效"
        14, 13 -> "请开启 GPS/位置服务"
        else -> errorInfo?.takeIf { it.isNotBlank() } ?: "未知(code=$errorCode)"
    }
}
