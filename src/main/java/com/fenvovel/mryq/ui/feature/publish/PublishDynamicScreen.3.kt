package com.fenvovel.mryq.ui.feature.publish

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.utils.CustomToast
import com.talsatec.silverhair.init.DeferredAppInitializer
import com.talsatec.silverhair.manager.AmapLocationResult
import com.talsatec.silverhair.manager.AppLocationFetcher
import com.talsatec.silverhair.manager.LocationCoordinateValidator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Publish-screen helpers: reading the Compose state values, plus the logic that
// locates the user and fills in the location fields. These state writers are
// declared with the rest of the screen and are used here:
//   private fun writeLocationName(state: MutableState<String>, s: String)
//   private fun writeLocationAddress(state: MutableState<String>, s: String)
//   private fun writeLatitude(state: MutableState<Double>, d: Double)
//   private fun writeLongitude(state: MutableState<Double>, d: Double)
private fun readMediaType(state: MutableState<MomentMediaType>): MomentMediaType {
    return state.value
}

private fun applyLocatedAddress(
    latitude: MutableState<Double>,
    longitude: MutableState<Double>,
    locationName: MutableState<String>,
    locationAddress: MutableState<String>,
    result: AmapLocationResult
) {
    writeLatitude(latitude, result.lat)
    writeLongitude(longitude, result.lng)
    writeLocationName(locationName, result.name.orEmpty())
    writeLocationAddress(locationAddress, result.address.orEmpty())
    // Provider values are kept if either the name or the address is non-blank; the region fallback
    // applies only when both came back blank.
    if (locationName.value.isNotBlank() || locationAddress.value.isNotBlank()) return
    val regionFallback = listOfNotNull(result.province, result.city, result.district).filter { it.isNotBlank() }.joinToString("")
    if (regionFallback.isNotBlank()) {
        // The name uses the most specific region present (district, then city, then province),
        // while the address joins every non-blank region. With province "浙江省", city "杭州市" and no
        // district, the name becomes "杭州市" and the address "浙江省杭州市".
        writeLocationName(locationName, result.district ?: result.city ?: result.province.orEmpty())
        writeLocationAddress(locationAddress, regionFallback)
    } else {
        writeLocationName(locationName, "当前位置")
        writeLocationAddress(locationAddress, "当前位置")
    }
}

private suspend fun resolveLocatedAddress(context: Context): AmapLocationResult? {
    // The application context is what the initializer, the fetcher and the storage receive, rather
    // than the screen's context.
    val appCtx = context.applicationContext
    DeferredAppInitializer.init(appCtx)
    val result = AppLocationFetcher.locateRealtime(appCtx, "publish-moment-auto", true, 3, 15_000L)
    if (result != null) {
        // Stores the fresh fix so the cached fallback below has something to use when live
        // location fails later.
        AuthStorage.saveLastLatLng(result.lat, result.lng, result.province, result.city)
        return result
    }
    // Fallback: any previously cached lat/lng
    val cached = AuthStorage.getLastLatLng() ?: return null
    val (cachedLat, cachedLng) = cached
    // Cached coordinates the validator rejects count as no location, so the caller shows the
    // failure toast.
    if (!LocationCoordinateValidator.isAcceptableForUpload(cachedLat, cachedLng)) return null
    val regionFallback = listOfNotNull(AuthStorage.getLastProvince(), AuthStorage.getLastCity())
        .filter { it.isNotBlank() }.joinToString("")
    // A cached result has no district or place name, so the name is province plus city and the
    // address is the city alone, each falling back to "当前位置".
    return AmapLocationResult(
        lat = cachedLat, lng = cachedLng,
        province = AuthStorage.getLastProvince(),
        city = AuthStorage.getLastCity(),
        name = regionFallback.ifBlank { "当前位置" },
        address = AuthStorage.getLastCity()?.ifBlank { "当前位置" } ?: "当前位置",
    )
}

private fun startLocate(
    scope: CoroutineScope,
    isLocating: MutableState<Boolean>,
    isResolvingAddress: MutableState<Boolean>,
    context: Context,
    latitude: MutableState<Double>,
    longitude: MutableState<Double>,
    locationName: MutableState<String>,
    locationAddress: MutableState<String>,
) {
    if (isLocating.value) return
    isResolvingAddress.value = true
    scope.launch {
        isLocating.value = true
        try {
            val result = resolveLocatedAddress(context)
            if (result != null) {
                applyLocatedAddress(latitude, longitude, locationName, locationAddress, result)
            } else {
                CustomToast.failure(context, "暂时无法获取定位，请检查定位服务是否开启后重试")
            }
        } finally {
            // This runs on exception or cancellation too, so a failed attempt never leaves
            // locating stuck on.
            isLocating.value = false
        }
    }
}
