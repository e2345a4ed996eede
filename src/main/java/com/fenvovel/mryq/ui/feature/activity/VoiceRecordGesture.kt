/*
 * Runs one press-and-hold gesture that records speech for the activity form. On press, it either
 * ignores the touch while a recognition or AI request is running, asks for microphone permission
 * when it is missing, or records until the finger lifts or the gesture is cancelled. A recording
 * that produced a non-empty file is passed to handleVoiceInput, which is launched in the supplied
 * coroutine scope. This function writes only isRecordingVoice and isRecognizingVoice itself. Every
 * other form state is forwarded unchanged to handleVoiceInput.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.core.content.ContextCompat
import com.fenvovel.mryq.api.interest.ActivityCategoryTag
import com.fenvovel.mryq.ui.components.RuntimePermissionRequester
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.voiceRecordGesture(
    viewModel: PublishActivityViewModel,
    context: Context,
    permissionRequester: RuntimePermissionRequester,
    voiceRecorder: AsrVoiceRecorder,
    coroutineScope: CoroutineScope,
    isRecognizingVoice: MutableState<Boolean>,
    isRecordingVoice: MutableState<Boolean>,
    voiceInput: MutableState<String>,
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
) {
    // Passing requireUnconsumed = false still catches a press that another handler already
    // consumed. Consuming the press here stops other handlers from acting on it as well.
    awaitFirstDown(requireUnconsumed = false).consume()
    // While recognition or AI loading is in progress, the press is swallowed until it ends and
    // nothing is recorded, so two recognitions cannot overlap.
    if (isRecognizingVoice.value || viewModel.isAiLoading) {
        waitForUpOrCancellation()?.consume()
        return
    }
    if (ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.RECORD_AUDIO,
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        // The request reports its result asynchronously. Only a denial shows a failure toast. A
        // grant starts nothing now, so recording begins only on a later press.
        permissionRequester.request(android.Manifest.permission.RECORD_AUDIO) { granted ->
            if (!granted) {
                CustomToast.failure(context, "需要录音权限才能使用语音识别")
            }
        }
        // The release is still consumed so this press ends cleanly before returning.
        waitForUpOrCancellation()?.consume()
        return
    }

    // The flag is set before recording starts, so the UI already shows the recording state while
    // the recorder begins.
    isRecordingVoice.value = true
    voiceRecorder.startRecording(coroutineScope)
    // The recording is stopped and handled even if waiting for the release fails.
    var recordError: Throwable? = null
    try {
        // waitForUpOrCancellation returns null when the pointer is cancelled. In that case, as on
        // a normal release, the code goes on to stop the recording. Catching Throwable also
        // captures a coroutine cancellation, which is rethrown at the end.
        waitForUpOrCancellation()?.consume()
    } catch (error: Throwable) {
        recordError = error
    } finally {
        isRecordingVoice.value = false
    }
    val audioFile = voiceRecorder.stopRecording()
    // A null, missing or zero-length file counts as a recording that was too short. An info toast
    // is shown and recognition is skipped.
    if (audioFile == null || !audioFile.exists() || audioFile.length() <= 0L) {
        CustomToast.info(context, "录音时间太短")
        return
    }

    // The flag is set before the launch, so a new press during recognition hits the guard above.
    // handleVoiceInput receives the same state.
    isRecognizingVoice.value = true
    // Launching in the caller's scope lets recognition keep running after this pointer gesture has
    // returned.
    coroutineScope.launch {
        handleVoiceInput(
            target = audioFile,
            context = context,
            voiceInput = voiceInput,
            viewModel = viewModel,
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
            isRecognizingVoice = isRecognizingVoice,
        )
    }
    // A saved error is rethrown only after the recording has been stopped and any recognition
    // launched.
    recordError?.let { throw it }
}
