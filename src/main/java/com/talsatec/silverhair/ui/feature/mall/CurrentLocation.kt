/*
 * Fills a shipping-address form's province, city and district from the device location.
 * locateCurrentLocation wraps locateShippingRegion with toasts for success, no data or an
 * exception, and it clears isLocating at the end. locateShippingRegion does the lookup and writes
 * the form states.
 */
package com.talsatec.silverhair.ui.feature.mall

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.utils.CustomToast
import com.talsatec.silverhair.manager.AmapLocationResult
import com.talsatec.silverhair.manager.AppLocationFetcher

// 定位到省-市-区，并提示定位结果
internal suspend fun locateCurrentLocation(
    context: Context,
    currentProvince: MutableState<String>,
    currentCity: MutableState<String>,
    currentDistrict: MutableState<String>,
    region: MutableState<String>,
    isLocating: MutableState<Boolean>
) {
    try {
        val success = locateShippingRegion(context, currentProvince, currentCity, currentDistrict, region)
        if (success) {
            CustomToast.show(context, "定位成功")
        } else {
            CustomToast.show(context, "无法获取位置信息")
        }
    } catch (e: Exception) {
        e.printStackTrace()
        CustomToast.show(context, "定位失败：${e.message}")
    } finally {
        // This runs on success, on failure and on exception alike, so the locating flag is off
        // once this function exits.
        isLocating.value = false
    }
}

// 定位并回填省、市、区及合并后的地区文本，成功返回 true；拿不到任何一级时不改动
internal suspend fun locateShippingRegion(
    context: Context,
    currentProvince: MutableState<String>,
    currentCity: MutableState<String>,
    currentDistrict: MutableState<String>,
    region: MutableState<String>
): Boolean {
    // A live fix is tried first. If it gives null, a result is built from the last saved
    // coordinates with the saved province and city. With no saved coordinates the function returns
    // false and touches no state.
    val result = AppLocationFetcher.locateRealtime(
        context.applicationContext,
        "shipping-address-region",
        true,
        1,
        5000L
    ) ?: AuthStorage.getLastLatLng()?.let { (lat, lon) ->
        AmapLocationResult(lat, lon, AuthStorage.getLastProvince(), AuthStorage.getLastCity())
    } ?: return false

    val province = result.province.orEmpty()
    val city = result.city.orEmpty()
    val district = result.district.orEmpty()
    if (province.isBlank() && city.isBlank() && district.isBlank()) return false

    // Blank levels keep their old value. With province 广东省, a blank city, old city 深圳市 and
    // district 南山区, region becomes 广东省深圳市南山区 with no separators.
    currentProvince.value = province.ifBlank { currentProvince.value }
    currentCity.value = city.ifBlank { currentCity.value }
    currentDistrict.value = district.ifBlank { currentDistrict.value }
    region.value = "${currentProvince.value}${currentCity.value}${currentDistrict.value}"
    return true
}
