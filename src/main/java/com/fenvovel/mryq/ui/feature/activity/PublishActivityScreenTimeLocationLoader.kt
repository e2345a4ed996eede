package com.fenvovel.mryq.ui.feature.activity

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Warms up the map picker, reloads the common locations and selects the one matching the current draft,
 * but only while the time/location sheet is shown.
 */
internal suspend fun loadPublishActivityTimeLocation(
    context: Context,
    showDraftTimeLocationSheet: MutableState<Boolean>,
    commonLocations: MutableState<List<ActivityCommonLocation>>,
    selectedCommonLocationId: MutableState<String>,
    backendLocationIdHint: MutableState<String>,
    locationName: MutableState<String>,
    locationAddress: MutableState<String>,
    detailAddress: MutableState<String>,
    locationLatitude: MutableState<Double>,
    locationLongitude: MutableState<Double>,
    addressCategoryDraft: MutableState<String>,
) {
    // While the sheet is hidden nothing is warmed up, fetched or selected.
    if (!showDraftTimeLocationSheet.value) return
    // The application context is passed so the warmup does not hold on to the screen's own
    // context.
    AmapPickerWarmup.prepare(context.applicationContext)
    val fetched =
        refreshCommonLocations(context, commonLocations)
    // Matches against the list returned by this refresh rather than reading commonLocations again.
    trySelectMatchedCommonLocation(
        selectedCommonLocationId,
        backendLocationIdHint,
        locationName,
        locationAddress,
        detailAddress,
        locationLatitude,
        locationLongitude,
        addressCategoryDraft,
        fetched,
    )
}
