/*
 * Hosts a map place picker as a Compose screen and returns the chosen place to the caller through
 * the result intent. Before building the UI, onCreate applies font scaling and, if app
 * initialization has not run yet, sets the map, search and location SDK privacy flags. When the
 * user confirms, the activity either finishes at once with the coordinates, name and addresses as
 * extras, or first saves the place as a common location and finishes only if that save succeeds.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapsInitializer
import com.amap.api.services.core.ServiceSettings
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.theme.SilverHairTheme
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.utils.FontScaleContext
import com.talsatec.silverhair.init.DeferredAppInitializer
import kotlinx.coroutines.launch

class AmapPlacePickerActivity : ComponentActivity() {
    /**
     * The EXTRA_ keys are shared by the launching intent (EXTRA_UI_MODE) and the returned result
     * intent (coordinates, name and addresses).
     */
    companion object {
        const val EXTRA_LATITUDE = "amap_picker_latitude"
        const val EXTRA_LONGITUDE = "amap_picker_longitude"
        const val EXTRA_NAME = "amap_picker_name"
        const val EXTRA_ADDRESS = "amap_picker_address"
        const val EXTRA_DETAIL_ADDRESS = "amap_picker_detail_address"
        const val EXTRA_UI_MODE = "amap_picker_ui_mode"
        const val UI_MODE_ACTIVITY = "activity"
        const val UI_MODE_MOMENT = "moment"
        const val TAG = "AmapPicker"
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(FontScaleContext.wrap(newBase))
    }

    /**
     * The font scale is reapplied to the Resources object on every call, not just once at
     * creation.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        FontScaleContext.applyToResources(res, this)
        return res
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FontScaleContext.applyToContext(this)
        // Runs before setContent, so the privacy flags are in place before the screen creates any
        // map component.
        ensureAmapPrivacyAgreed()
        // Only the exact value UI_MODE_MOMENT selects Moment mode; a missing or any other value
        // falls back to Activity mode.
        val uiMode = if (intent.getStringExtra(EXTRA_UI_MODE) == UI_MODE_MOMENT) {
            AmapPickerUiMode.Moment
        } else {
            AmapPickerUiMode.Activity
        }
        setContent {
            SilverHairTheme {
                // Keyed on the activity, so the callback keeps the same identity across
                // recompositions.
                val onPickerBack = remember(this@AmapPlacePickerActivity) {
                    { finish() }
                }
                val onPickerConfirm: (Double, Double, String, String, String, Boolean) -> Unit =
                    remember(this@AmapPlacePickerActivity) {
                        {
                                lat: Double,
                                lng: Double,
                                name: String,
                                address: String,
                                detailAddress: String,
                                saveToCommon: Boolean,
                            ->
                            val activity = this@AmapPlacePickerActivity
                            fun finishWithResult() {
                                activity.setResult(
                                    RESULT_OK,
                                    Intent()
                                        .putExtra(EXTRA_LATITUDE, lat)
                                        .putExtra(EXTRA_LONGITUDE, lng)
                                        .putExtra(EXTRA_NAME, name)
                                        .putExtra(EXTRA_ADDRESS, address)
                                        .putExtra(EXTRA_DETAIL_ADDRESS, detailAddress),
                                )
                                activity.finish()
                            }
                            // If the user did not ask to save the place, the result is returned
                            // and the activity closes immediately.
                            if (!saveToCommon) {
                                finishWithResult()
                            } else {
                                // The save runs in lifecycleScope and is cancelled if the activity
                                // is destroyed. Note that the picked name is sent as the remote
                                // address.
                                activity.lifecycleScope.launch {
                                    when (
                                        val result = ActivityCommonLocationsStore.createRemote(
                                            context = activity.applicationContext,
                                            address = name,
                                            addressDetail = detailAddress,
                                            latitude = lat,
                                            longitude = lng,
                                        )
                                    ) {
                                        is NetworkResult.Success -> finishWithResult()
                                        is NetworkResult.Error -> {
                                            // On failure the activity stays open and sets no
                                            // result, so the user can retry. The fixed text is
                                            // used only when the exception has no message.
                                            CustomToast.failure(
                                                activity,
                                                result.exception.message ?: "保存常用地点失败",
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                // The screen receives the same bundle that onCreate was given.
                AmapPlacePickerScreen(
                    uiMode = uiMode,
                    savedInstanceState = savedInstanceState,
                    onBack = onPickerBack,
                    onConfirm = onPickerConfirm,
                )
            }
        }
    }

    /**
     * 若应用尚未完成延迟初始化，则在使用地图组件前同步高德各 SDK 的隐私状态。
     */
    private fun ensureAmapPrivacyAgreed() {
        // When deferred initialization has already run, nothing is changed. Otherwise both show
        // and agree are set to true for the map, search and location SDKs.
        if (DeferredAppInitializer.isInitialized) return
        MapsInitializer.updatePrivacyShow(this, true, true)
        MapsInitializer.updatePrivacyAgree(this, true)
        ServiceSettings.updatePrivacyShow(this, true, true)
        ServiceSettings.updatePrivacyAgree(this, true)
        AMapLocationClient.updatePrivacyShow(this, true, true)
        AMapLocationClient.updatePrivacyAgree(this, true)
    }
}
