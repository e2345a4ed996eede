/*
 * Drives press-and-hold voice input on a Compose element. Pressing starts recording; releasing
 * inside the element stops it, sends the audio for recognition and AI filling, and merges the
 * result into the form states; dragging outside or a cancelled gesture discards the recording.
 * Each gesture runs through awaitEachGesture in a fixed order: permission check, recorder start, a
 * per-frame tracking job, the wait for release, and finally a launched recognition coroutine. UI
 * flags are written from coroutines on coroutineScope, and the field merge follows
 * runAiFillFromVoiceText except where noted.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isOutOfBounds
import androidx.compose.ui.input.pointer.positionChanged
import com.fenvovel.mryq.api.interest.ActivityCategoryTag
import com.fenvovel.mryq.ui.components.RuntimePermissionRequester
import com.fenvovel.mryq.utils.formatActivityTextForDisplay
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements PointerInputEventHandler so it can act as a pointer input handler. It holds the
 * recorder, the permission helper, the scope and every form state that a recognition result may
 * write.
 */
internal class VoiceGestureHandler(
    private val viewModel: PublishActivityViewModel,
    private val context: Context,
    private val permissionRequester: RuntimePermissionRequester,
    private val voiceRecorder: AsrVoiceRecorder,
    private val coroutineScope: CoroutineScope,
    private val isRecognizingVoice: MutableState<Boolean>,
    private val isRecordingVoice: MutableState<Boolean>,
    private val voiceInput: MutableState<String>,
    private val onNavigate: (String) -> Unit,
    private val showDraftReview: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val description: MutableState<String>,
    private val tagId: MutableState<String>,
    private val isCustomActivityType: MutableState<Boolean>,
    private val customActivityTypeText: MutableState<String>,
    private val tags: State<List<ActivityCategoryTag>>,
    private val activityType: MutableState<String>,
    private val startTime: MutableState<String>,
    private val endTime: MutableState<String>,
    private val deadlineTime: MutableState<String>,
    private val feeStr: MutableState<String>,
    private val feeDescription: MutableState<String>,
    private val registrationRequirements: MutableState<String>,
    private val notes: MutableState<String>,
    private val maxParticipants: MutableState<Int>,
    private val processDescription: MutableState<String>,
    private val processDescriptionEdited: MutableState<Boolean>,
    private val aiTemplateImageUrls: MutableState<List<String>>,
    private val images: MutableState<List<String>>,
    private val participantsInfo: MutableState<String>,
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
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Only an unconsumed first press starts a gesture; the isConsumed check ends the
            // gesture if the down event was consumed anyway.
            val down = awaitFirstDown(requireUnconsumed = true)
                if (down.isConsumed) return@awaitEachGesture
                var cancelled = false
                
                // Without RECORD_AUDIO the permission request is shown and the gesture ends. The
                // user must press again after granting, because this press is not resumed.
                val permissionGranted = permissionRequester.isGranted(android.Manifest.permission.RECORD_AUDIO).also { if (!it) permissionRequester.requestAudioPermission() }
                if (!permissionGranted) {
                    return@awaitEachGesture
                }

                // The recording flag goes true before start() is called. If start() returns false,
                // the flag is reset, the view model status becomes ERROR, and this press does
                // nothing more.
                coroutineScope.launch { isRecordingVoice.value = true }
                
                val startResult = voiceRecorder.start()
                if (!startResult) {
                    coroutineScope.launch { isRecordingVoice.value = false }
                    coroutineScope.launch {
                        viewModel.status.value = PublishActivityViewModel.Status.ERROR
                    }
                    return@awaitEachGesture
                }

                // Once per frame, paced by withFrameNanos, the job checks the first pointer. It
                // stops when the pointer lifts or is gone, consumes any movement, and marks the
                // gesture cancelled when the pointer leaves the element bounds widened by
                // extendedTouchPadding.
                val trackingJob = coroutineScope.launch {
                    while (true) {
                        withFrameNanos {}
                        val event = currentEvent
                        val pointer = event.changes.firstOrNull() ?: break
                        if (!pointer.pressed) break
                        if (pointer.positionChanged()) {
                            pointer.consume()
                        }
                        if (pointer.isOutOfBounds(size, extendedTouchPadding)) {
                            cancelled = true
                            break
                        }
                    }
                }

                // Suspends until release; a null result means the gesture was cancelled. The
                // tracking job is cancelled right after, so it does not keep polling once the
                // gesture is over.
                val upOrCancel = waitForUpOrCancellation()
                trackingJob.cancel()
                
                // A cancel or a drag outside still stops the recorder, but the converted file is
                // ignored and voiceInput is cleared, so nothing is recognized.
                if (upOrCancel == null || cancelled) {
                    voiceRecorder.stopAndConvertToTempFile()
                    coroutineScope.launch {
                        isRecordingVoice.value = false
                        voiceInput.value = ""
                    }
                    return@awaitEachGesture
                }

                // Marks the release as consumed, so other handlers that check consumption do not
                // act on it.
                upOrCancel.consume()

                coroutineScope.launch { isRecordingVoice.value = false }
                
                // stopAndConvertToTempFile returns a Result; on failure voiceInput is cleared and
                // the gesture ends without recognition.
                val tempAudioFile = voiceRecorder.stopAndConvertToTempFile().getOrElse {
                    coroutineScope.launch { voiceInput.value = "" }
                    return@awaitEachGesture
                }

                // Recognition and AI filling run outside the gesture block, so the next gesture
                // can begin while they are in progress. The recognized text appears in voiceInput
                // before the AI step runs.
                coroutineScope.launch {
                    isRecognizingVoice.value = true
                    try {
                        val recognizedText = voiceRecorder.recognize(tempAudioFile)
                        voiceInput.value = recognizedText
                        val aiDraft = voiceRecorder.aiFill(recognizedText)
                        isRecognizingVoice.value = false

                        // aiFill returns a Result. Success merges the payload into the form;
                        // failure shows the view model's error message, or a default text when
                        // that message is null.
                        aiDraft.fold(
                            onSuccess = { parsed ->
                                // 检查是否有实质性内容
                                val hasContent = parsed.hasMeaningfulActivityContent()
                                if (hasContent) {
                                    // As in runAiFillFromVoiceText, the review opens only for
                                    // meaningful content, while the merge below runs either way.
                                    showDraftReview.value = true
                                } else {
                                    showInputErrorToast(context, "语音识别内容过少，请再说详细一点")
                                }

                                val matchedTag = tags.value.firstOrNull { tag ->
                                    tag.id == parsed.tagId || tag.name == parsed.tagName
                                }
                                title.value = parsed.title.orEmpty().ifBlank { title.value }
                                description.value = parsed.description.orEmpty().ifBlank { description.value }
                                tagId.value = matchedTag?.id ?: tagId.value
                                if (parsed.tagId == ActivityCategoryTag.CUSTOM_ID) {
                                    // A custom tag id forces tagId to the custom id and builds the
                                    // label from the draft's tagName or the current text,
                                    // normalized and stripped of the confirm suffix.
                                    isCustomActivityType.value = true
                                    customActivityTypeText.value = ActivityCategoryConverter.normalizeLabel(
                                        parsed.tagName.orEmpty().ifBlank { customActivityTypeText.value }
                                    )
                                        .removeSuffix(ActivityCategoryTag.CUSTOM_CONFIRM_SUFFIX)
                                    tagId.value = ActivityCategoryTag.CUSTOM_ID
                                } else {
                                    // Unlike runAiFillFromVoiceText, a non-custom draft with no
                                    // matched tag clears activityType to an empty string here.
                                    isCustomActivityType.value = false
                                    val labelForField = matchedTag?.let { tag ->
                                        ActivityCategoryConverter.normalizeLabel(tag.label.ifBlank { tag.name })
                                            .removeSuffix(ActivityCategoryTag.CUSTOM_CONFIRM_SUFFIX)
                                    }.orEmpty()
                                    activityType.value = labelForField
                                }
                                startTime.value = parsed.startTime.orEmpty().ifBlank { startTime.value }
                                endTime.value = parsed.endTime.orEmpty().ifBlank { endTime.value }
                                deadlineTime.value = parsed.deadlineTime.orEmpty().ifBlank { deadlineTime.value }
                                feeStr.value = parsed.fee.orEmpty().ifBlank { feeStr.value }
                                feeDescription.value = formatActivityTextForDisplay(
                                    parsed.feeDescription.orEmpty().ifBlank { feeDescription.value }
                                )
                                registrationRequirements.value = formatActivityTextForDisplay(
                                    parsed.registrationRequirements.orEmpty().ifBlank { registrationRequirements.value }
                                )
                                parsed.notes?.takeIf { it.isNotBlank() }?.let { notesLine ->
                                    notes.value = notesLine.trim()
                                }
                                parsed.maxParticipants?.let { maxParticipants.value = it }
                                if (!processDescriptionEdited.value &&
                                    processDescription.value.isBlank() &&
                                    parsed.description?.isNotBlank() == true
                                ) {
                                    // The condition already guarantees a non-blank description;
                                    // the safe call and orEmpty only satisfy the nullable type.
                                    processDescription.value = parsed.description?.trim().orEmpty()
                                }
                                aiTemplateImageUrls.value = parsed.images
                                if (images.value.isEmpty() && aiTemplateImageUrls.value.isNotEmpty()) {
                                    images.value = aiTemplateImageUrls.value
                                }
                                participantsInfo.value = formatActivityTextForDisplay(
                                    parsed.participantsInfo.orEmpty().ifBlank { participantsInfo.value }
                                )
                                val venuePart = if (parsed.location.isNullOrBlank() &&
                                    parsed.latitude == null &&
                                    parsed.longitude == null
                                ) {
                                    // The venue part is null only when the draft has no non-blank
                                    // location and neither coordinate. One coordinate alone, such
                                    // as latitude 31.2 with a null longitude, still builds a venue
                                    // part.
                                    null
                                } else {
                                    AiActivityLocationHint(
                                        resolveVenue = parsed.location,
                                        backendLatitude = parsed.latitude,
                                        backendLongitude = parsed.longitude
                                    )
                                }
                                val hint = mergeAiFilledPayloadToActivityLocationHint(
                                    aiFill = parsed,
                                    venuePart = venuePart
                                )
                                if (hint != null) {
                                    // Location resolution runs only for a non-null merged hint,
                                    // and it completes before aiDraftFilled is set.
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
                                        hint = hint
                                    )
                                }
                                aiDraftFilled.value = true
                            },
                            onFailure = {
                                isRecognizingVoice.value = false
                                showInputErrorToast(context, viewModel.errorMessage ?: "语音识别内容可能不准确，请检查后重试")
                            }
                        )
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown, so the coroutine ends as cancelled instead of
                        // showing an error toast.
                        throw e
                    } catch (e: Exception) {
                        // Any other exception from recognize or aiFill shows the view model's
                        // error message, or a default text when that message is null.
                        showInputErrorToast(context, viewModel.errorMessage ?: "语音识别内容可能不准确，请检查后重试")
                    } finally {
                        // This block runs on every exit, including cancellation, so the
                        // recognizing flag is cleared and voiceRecorder.cleanup() is called after
                        // every recognition attempt.
                        isRecognizingVoice.value = false
                        voiceRecorder.cleanup()
                    }
                }
        }
    }
}
