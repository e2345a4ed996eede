/*
 * Turns text recognized from speech into filled activity form fields. The view model's
 * recognizeActivityInfo returns a JSON draft, which is parsed into AiFilledActivityPayload and
 * merged field by field into Compose states that the caller owns, so every write updates the
 * screen directly. Location is handled afterwards: a coroutine on the given scope runs
 * RunAiFillFromVoiceText, which resolves the location hint into the location states and then sets
 * aiDraftFilled.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.fenvovel.mryq.api.interest.ActivityCategoryTag
import com.fenvovel.mryq.network.ApiBusinessCodes
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.utils.formatActivityTextForDisplay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the location states and one hint so that location resolution can run as a suspend call
 * inside a launched coroutine; the hint may be null.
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
        // This call returns before the next line runs, so aiDraftFilled turns true only after
        // resolveAndApplyAiLocationHint has finished.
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
        aiDraftFilled.value = true
    }
}

/**
 * 语音转出的文字交给 AI 生成活动草稿，再把草稿填入表单（AI 没给出的字段保留原值），
 * 有实质内容时进入草稿确认；地点在 [coroutineScope] 里由 [RunAiFillFromVoiceText] 解析。
 */
internal fun runAiFillFromVoiceText(
    viewModel: PublishActivityViewModel,
    context: Context,
    coroutineScope: CoroutineScope,
    onNavigate: (String) -> Unit,
    showDraftReview: MutableState<Boolean>,
    title: MutableState<String>,
    description: MutableState<String>,
    tagId: MutableState<String>,
    isCustomActivityType: MutableState<Boolean>,
    customActivityTypeText: MutableState<String>,
    tags: State<List<ActivityCategoryTag>>,
    activityType: MutableState<String>,
    startTime: MutableState<String>,
    endTime: MutableState<String>,
    deadlineTime: MutableState<String>,
    feeStr: MutableState<String>,
    feeDescription: MutableState<String>,
    registrationRequirements: MutableState<String>,
    notes: MutableState<String>,
    maxParticipants: MutableState<Int>,
    processDescription: MutableState<String>,
    processDescriptionEdited: MutableState<Boolean>,
    aiTemplateImageUrls: MutableState<List<String>>,
    images: MutableState<List<String>>,
    participantsInfo: MutableState<String>,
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
    aiDraftFilled: MutableState<Boolean>,
    input: String,
) {
    // The callback receives the raw draft, an error message and a business code. The real-name
    // check comes first, so no field is touched for a user who still needs verification.
    viewModel.recognizeActivityInfo(input) { draft, errorMessage, code ->
        // 未实名认证
        if (code == ApiBusinessCodes.REAL_NAME_REQUIRED) {
            CustomToast.failure(context, errorMessage ?: "请先完成实名认证")
            onNavigate("real_name_verify")
            return@recognizeActivityInfo
        }
        // Only a draft that is a JSON object is parsed; a null draft, or one that is not an
        // object, leaves parsed null and leads to the error toast.
        val parsed = draft?.takeIf { it.isJsonObject }?.let { AiFilledActivityPayload.fromDraft(it.asJsonObject) }
        if (parsed == null) {
            showInputErrorToast(context, errorMessage ?: "语音识别内容可能不准确，请检查后重试")
            return@recognizeActivityInfo
        }
        // The review sheet opens only when the draft has real content, but the merge below runs in
        // both cases, so a thin draft still fills whatever fields it carries.
        if (parsed.hasMeaningfulActivityContent()) {
            showDraftReview.value = true
        } else {
            showInputErrorToast(context, "语音识别内容过少，请再说详细一点")
        }
        // Takes the first tag, in list order, whose id equals the draft's tagId or whose name
        // equals its tagName.
        val matchedTag = tags.value.firstOrNull { tag -> tag.id == parsed.tagId || tag.name == parsed.tagName }
        // Each text field takes the draft value unless it is null or blank, in which case the
        // current value stays. For example, a draft title of null or "  " keeps "Hiking", while
        // "Run" replaces it.
        title.value = parsed.title.orEmpty().ifBlank { title.value }
        description.value = parsed.description.orEmpty().ifBlank { description.value }
        tagId.value = matchedTag?.id ?: tagId.value
        // A custom tag id overrides the matched tag: tagId is forced to the custom id, and the
        // label comes from the draft's tagName, or from the current text when that is blank, then
        // normalized and stripped of the confirm suffix. activityType is not changed on this path.
        if (parsed.tagId == ActivityCategoryTag.CUSTOM_ID) {
            isCustomActivityType.value = true
            customActivityTypeText.value = ActivityCategoryConverter.normalizeLabel(parsed.tagName.orEmpty().ifBlank { customActivityTypeText.value })
                .removeSuffix(ActivityCategoryTag.CUSTOM_CONFIRM_SUFFIX)
            tagId.value = ActivityCategoryTag.CUSTOM_ID
        } else if (matchedTag != null) {
            isCustomActivityType.value = false
            activityType.value = matchedTag?.let { tag ->
                ActivityCategoryConverter.normalizeLabel(tag.label.ifBlank { tag.name }).removeSuffix(ActivityCategoryTag.CUSTOM_CONFIRM_SUFFIX)
            }.orEmpty()
        }
        startTime.value = parsed.startTime.orEmpty().ifBlank { startTime.value }
        endTime.value = parsed.endTime.orEmpty().ifBlank { endTime.value }
        deadlineTime.value = parsed.deadlineTime.orEmpty().ifBlank { deadlineTime.value }
        feeStr.value = parsed.fee.orEmpty().ifBlank { feeStr.value }
        // Fee description, requirements and participant info pass through
        // formatActivityTextForDisplay whether the text comes from the draft or is the kept value.
        feeDescription.value = formatActivityTextForDisplay(parsed.feeDescription.orEmpty().ifBlank { feeDescription.value })
        registrationRequirements.value = formatActivityTextForDisplay(parsed.registrationRequirements.orEmpty().ifBlank { registrationRequirements.value })
        // Notes change only for a non-blank draft value, which is trimmed. A missing
        // maxParticipants keeps the current count.
        parsed.notes?.takeIf { it.isNotBlank() }?.let { notes.value = it.trim() }
        parsed.maxParticipants?.let { maxParticipants.value = it }
        // The draft description seeds processDescription only when three things hold: the user has
        // not edited that field, the field is still blank, and the draft description is non-blank.
        if (!processDescriptionEdited.value && processDescription.value.isBlank() && parsed.description?.isNotBlank() == true) {
            processDescription.value = parsed.description.trim()
        }
        // The template URLs are always replaced, even by an empty list. images is seeded from them
        // only when the user has no images yet, so images the user already picked are not
        // overwritten.
        aiTemplateImageUrls.value = parsed.images
        if (images.value.isEmpty() && aiTemplateImageUrls.value.isNotEmpty()) {
            images.value = aiTemplateImageUrls.value
        }
        participantsInfo.value = formatActivityTextForDisplay(parsed.participantsInfo.orEmpty().ifBlank { participantsInfo.value })
        // No separate venue part is passed here, so the hint is built from the draft alone and may
        // be null.
        val hint = mergeAiFilledPayloadToActivityLocationHint(aiFill = parsed, venuePart = null)
        // Location resolution is suspend work, so it runs in a new coroutine on coroutineScope;
        // this callback returns before that work finishes.
        coroutineScope.launch {
            RunAiFillFromVoiceText(
                locationHint = hint,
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
                aiDraftFilled = aiDraftFilled,
            ).run { invoke() }
        }
    }
}
