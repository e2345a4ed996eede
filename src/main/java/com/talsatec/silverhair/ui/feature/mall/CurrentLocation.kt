package com.talsatec.silverhair.ui.feature.mall

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.utils.CustomToast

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
        // The flag is cleared here whether locating succeeds, fails or throws. This function never
        // sets it to true; that is left to the caller.
        isLocating.value = false
    }
}
