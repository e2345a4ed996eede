/*
 * Transcribes a recorded WAV file to text and, when the text is not blank, stores it in the voice
 * input state and passes it to runAiFillFromVoiceText together with every form state holder, so
 * that function can fill the activity draft. Errors are shown as toasts, while coroutine
 * cancellation is passed on to the caller. The finally block resets the recognizing flag and
 * deletes the audio file in every outcome, so callers should not reuse the file after this
 * returns.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.fenvovel.mryq.api.interest.ActivityCategoryTag
import com.fenvovel.mryq.network.VoiceTranscribeApi
import com.fenvovel.mryq.utils.CustomToast
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Suspends through both transcription and the whole AI fill. The state parameters are handed
 * unchanged to runAiFillFromVoiceText, which decides how each one is written, so adding a form
 * field means adding it to both signatures.
 */
internal suspend fun handleVoiceInput(
    target: File,
    context: Context,
    voiceInput: MutableState<String>,
    viewModel: PublishActivityViewModel,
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
    isRecognizingVoice: MutableState<Boolean>
) {
    try {
        // Trimming first sends a whitespace-only transcript to the empty-result branch instead of
        // the AI fill.
        val text = VoiceTranscribeApi.transcribeWavFile(target).trim()
        if (text.isNotBlank()) {
            // Set before the fill starts, so the transcript stays in the input even if the fill
            // later fails.
            voiceInput.value = text
            CustomToast.success(context, "语音已转文字")
            // Waits 400 ms after the success toast before starting the fill; if cancelled during
            // this wait, the fill is skipped and finally still runs.
            delay(400)
            runAiFillFromVoiceText(
                viewModel = viewModel,
                context = context,
                coroutineScope = coroutineScope,
                onNavigate = onNavigate,
                showDraftReview = showDraftReview,
                title = title,
                description = description,
                tagId = tagId,
                isCustomActivityType = isCustomActivityType,
                customActivityTypeText = customActivityTypeText,
                tags = tags,
                activityType = activityType,
                startTime = startTime,
                endTime = endTime,
                deadlineTime = deadlineTime,
                feeStr = feeStr,
                feeDescription = feeDescription,
                registrationRequirements = registrationRequirements,
                notes = notes,
                maxParticipants = maxParticipants,
                processDescription = processDescription,
                processDescriptionEdited = processDescriptionEdited,
                aiTemplateImageUrls = aiTemplateImageUrls,
                images = images,
                participantsInfo = participantsInfo,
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
                input = text
            )
        } else {
            CustomToast.failure(context, "语音识别结果为空")
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not shown as a failure toast. This catch must come before
        // the Exception catch because CancellationException is a subclass of Exception.
        throw e
    } catch (e: Exception) {
        // Covers errors from both transcription and the AI fill, and shows the generic text when
        // the message is null.
        CustomToast.failure(context, e.message ?: "语音识别失败")
    } finally {
        // Runs on success, failure and cancellation alike, so the recognizing indicator is always
        // reset.
        isRecognizingVoice.value = false
        // The file is deleted even when transcription threw, and the Boolean result of delete is
        // ignored.
        target.delete()
    }
}
