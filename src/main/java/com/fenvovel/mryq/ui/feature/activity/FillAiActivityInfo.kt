/*
 * Passes an AI-supplied location hint, with the screen's location form states, to
 * resolveAndApplyAiLocationHint and then shows a success toast. The states belong to the caller,
 * so any values the resolver writes into them show up on the screen.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.utils.CustomToast

private suspend fun fillAiActivityInfo(
    context: Context,
    locationName: MutableState<String>,
    locationAddress: MutableState<String>,
    detailAddress: MutableState<String>,
    locationLatitude: MutableState<Double>,
    locationLongitude: MutableState<Double>,
    selectedCommonLocationId: MutableState<String>,
    backendLocationIdHint: MutableState<String>,
    addressCategoryDraft: MutableState<String>,
    isResolvingAiVenue: MutableState<Boolean>,
    commonLocations: MutableState<List<ActivityCommonLocation>>,
    locationHint: AiActivityLocationHint
) {
    // Suspends until the resolver returns. Each MutableState is passed as a reference to the
    // caller's state.
    resolveAndApplyAiLocationHint(
        context = context,
        locationName = locationName,
        locationAddress = locationAddress,
        detailAddress = detailAddress,
        locationLatitude = locationLatitude,
        locationLongitude = locationLongitude,
        selectedCommonLocationId = selectedCommonLocationId,
        backendLocationIdHint = backendLocationIdHint,
        addressCategoryDraft = addressCategoryDraft,
        isResolvingAiVenue = isResolvingAiVenue,
        commonLocations = commonLocations,
        hint = locationHint
    )
    // Reached only if the resolver returns normally. An exception or coroutine cancellation
    // propagates past this line and skips the toast.
    CustomToast.success(context, "活动信息已填入")
}
