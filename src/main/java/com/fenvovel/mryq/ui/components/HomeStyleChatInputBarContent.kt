/*
 * Adapts the home screen's input parameters to ChatInputBarContent. Several are renamed on the
 * way, for example isLocked becomes isTranscribing, minHeight becomes voiceCancelThresholdPx and
 * sendBackgroundColor becomes sendTextColor. Three pieces of local state are kept: a focus flag
 * and a line count, both handed down as mutable state, and a voice-cancel flag derived from the
 * wrapped recording callback. ChatInputBarContent returns a value that is invoked right away by
 * the trailing call.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Inside of the home-style input control, drawn by [ChatInputBarContent]: the hold-to-talk area in
 * voice mode, otherwise the text field with emoji, send or add buttons. The recording flags it
 * needs are kept from the recording callbacks, which are forwarded unchanged; the line count of
 * the field is reported through [onMultiLineCountChange].
 */
@Composable
internal fun HomeStyleChatInputBarContent(
    isVoiceMode: Boolean,
    inputModifier: Modifier,
    isMultiLineEnabled: Boolean,
    autoFocusOnShow: Boolean,
    value: String,
    showVoiceButton: Boolean,
    showAddButton: Boolean,
    shouldShowSendButton: Boolean,
    controlsDisabled: Boolean,
    enabled: Boolean,
    onVoiceModeChange: (Boolean) -> Unit,
    minHeight: Float,
    onVoicePressStart: () -> Boolean,
    onRecordingStateChange: (Boolean, Boolean) -> Unit,
    onVoicePressEnd: (Boolean) -> Unit,
    isLocked: Boolean,
    showEmojiButton: Boolean,
    isPreparingVoiceGesture: Boolean,
    onPreparingVoiceGestureChange: (Boolean) -> Unit,
    placeholder: String,
    hint: String,
    isMultiLineLayout: Boolean,
    rowAlignment: Alignment.Vertical,
    rowVerticalPadding: Dp,
    isSending: Boolean,
    sendBackgroundColor: Color,
    onSendClick: () -> Unit,
    onValueChange: (String) -> Unit,
    maxLines: Int,
    onEmojiClick: () -> Unit,
    onAddClick: () -> Unit,
    multiLineCount: Int,
    onMultiLineCountChange: (Int) -> Unit,
) {
    // The focus flag is owned here but only written and read by ChatInputBarContent.
    val isInputFocused = remember { mutableStateOf(false) }
    // The count is seeded once from multiLineCount. Since remember has no key, later changes of
    // that parameter do not reset it.
    val inputLineCount = remember { mutableIntStateOf(multiLineCount) }
    // Every line-count change of the field goes back to the bar, which sizes the control.
    LaunchedEffect(inputLineCount) {
        // snapshotFlow emits the current value first and then only changed values. The bar
        // therefore gets the seeded count at start and each distinct count afterwards, for example
        // 1 then 3, but not a repeated 3.
        snapshotFlow { inputLineCount.intValue }.collect { onMultiLineCountChange(it) }
    }
    // This flag drives the cancel hint while the user drags during a recording.
    var voiceCancelPending by remember { mutableStateOf(false) }
    // Remembered with the two callbacks as keys, so the same wrapper is passed down until either
    // callback changes. The wrapper updates the preparing flag first, then the local flag, then
    // forwards the event unchanged.
    val recordingStateChange = remember(onRecordingStateChange, onPreparingVoiceGestureChange) {
        { recording: Boolean, cancelPending: Boolean ->
            onPreparingVoiceGestureChange(recording)
            // Ending a recording clears the flag even when cancelPending is still true: false and
            // true gives false.
            voiceCancelPending = recording && cancelPending
            onRecordingStateChange(recording, cancelPending)
        }
    }
    // voiceBusy combines both disabling inputs. The placeholder is centered only in single-line
    // mode, and the icon top padding is fixed at 0.dp.
    ChatInputBarContent(
        isVoiceMode = isVoiceMode,
        pillContentModifier = inputModifier,
        isMultiline = isMultiLineEnabled,
        centerPlaceholderWhenEmpty = !isMultiLineEnabled,
        value = value,
        showEmojiButton = showEmojiButton,
        showAddButton = showAddButton,
        canSendNow = shouldShowSendButton,
        voiceBusy = controlsDisabled || !enabled,
        isRecording = isPreparingVoiceGesture,
        onVoiceModeChange = onVoiceModeChange,
        voiceCancelThresholdPx = minHeight,
        onVoicePressStart = onVoicePressStart,
        onRecordingStateChange = recordingStateChange,
        onVoicePressEnd = onVoicePressEnd,
        isTranscribing = isLocked,
        voiceCancelPending = voiceCancelPending,
        isInputFocused = isInputFocused,
        idlePlaceholder = hint,
        isInputExpanded = isMultiLineLayout,
        rowVerticalAlignment = rowAlignment,
        iconTopPadding = 0.dp,
        isSending = isSending,
        sendTextColor = sendBackgroundColor,
        onSendClick = onSendClick,
        onValueChange = onValueChange,
        inputMaxLines = maxLines,
        onEmojiClick = onEmojiClick,
        onAddClick = onAddClick,
        inputLineCount = inputLineCount,
        placeholder = placeholder,
    )()
}
