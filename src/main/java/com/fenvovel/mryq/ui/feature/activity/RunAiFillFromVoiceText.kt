package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Applies only the location part of an AI fill. A null locationHint is passed through as it is,
 * whereas the voice gesture skips resolution when its hint is null.
 */
internal class RunAiFillFromVoiceText(
    private val locationHint: AiActivityLocationHint?,
    private val context: Context,
    private val locationName: MutableState<String>,
    private val locationAddress: MutableState<String>,
    private val detailAddress: MutableState<String>,
    private val locationLatitude: MutableState<Double>,
    private val locationLongitude: MutableState<Double>,
    private val selectedCommonLocationId: MutableState<String>,
    private val backendLocationIdHint: MutableState<String>,
    private val addressCategoryDraft: MutableState<String>,
    private val isResolvingAiVenue: MutableState<Boolean>,
    private val commonLocations: MutableState<List<ActivityCommonLocation>>,
    private val aiDraftFilled: MutableState<Boolean>
) {
    /** 按 AI 给出的地点线索补全地点，然后标记草稿已填充。 */
    suspend fun CoroutineScope.invoke() {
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
        // Set only after resolution has returned, so observers never see the draft as filled
        // before the location step finishes.
        aiDraftFilled.value = true
    }
}
