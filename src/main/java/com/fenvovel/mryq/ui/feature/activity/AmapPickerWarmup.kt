/*
 * Loads four AMap SDK classes on the Default dispatcher once; a flag checked before and inside a
 * mutex makes concurrent callers wait and later calls return at once.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** 预热 AMap SDK：提前加载地图、定位与地理编码相关类，只执行一次。 */
object AmapPickerWarmup {
    private val mutex = Mutex()
    private var prepared = false

    suspend fun prepare(context: Context) {
        if (prepared) return
        mutex.withLock {
            // Re-checked because another coroutine may have finished loading while this one
            // waited.
            if (prepared) return
            withContext(Dispatchers.Default) {
                runCatching {
                    Class.forName("com.amap.api.maps.MapView")
                    Class.forName("com.amap.api.maps.AMap")
                    Class.forName("com.amap.api.location.AMapLocationClient")
                    Class.forName("com.amap.api.services.geocoder.GeocodeSearch")
                }
            }
            // Set even when runCatching caught a load failure, so loading is never retried.
            prepared = true
        }
    }
}
