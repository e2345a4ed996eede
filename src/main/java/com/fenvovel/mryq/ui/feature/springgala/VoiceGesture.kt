/*
 * Runs one press-and-hold voice input gesture. A press is swallowed while a transcription is still
 * running, or becomes an audio permission request when recording is not yet granted. Otherwise
 * recording lasts from the press until release or cancellation, and isRecordingVoice is true for
 * that span. The recorder is then stopped, and a non-empty file is handed to
 * transcribeRecordedVoice in coroutineScope. isRecognizingVoice is set first, so further presses
 * are ignored until transcription clears it.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.core.content.ContextCompat
import com.fenvovel.mryq.ui.components.RuntimePermissionRequester
import com.fenvovel.mryq.ui.feature.activity.AsrVoiceRecorder
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.handleVoiceGesture(
    context: Context,
    permissionRequester: RuntimePermissionRequester,
    voiceRecorder: AsrVoiceRecorder,
    coroutineScope: CoroutineScope,
    isRecognizingVoice: MutableState<Boolean>,
    isRecordingVoice: MutableState<Boolean>,
    commentText: MutableState<String>,
    showVoiceInput: MutableState<Boolean>,
) {
    // requireUnconsumed = false takes the press even if another handler already consumed it, and
    // consuming it here marks it as handled for the others.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()

    // Blocks a second recording from starting while the previous file is still being transcribed.
    if (isRecognizingVoice.value) {
        waitForUpOrCancellation()?.consume()
        return
    }

    val hasPermission = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
    if (!hasPermission) {
        // The press that triggers the request never records, even if access is granted, so the
        // user must press again.
        permissionRequester.request(Manifest.permission.RECORD_AUDIO) { granted ->
            if (!granted) {
                CustomToast.failure(context, "需要录音权限才能使用语音输入")
            }
        }
        waitForUpOrCancellation()?.consume()
        return
    }

    isRecordingVoice.value = true
    voiceRecorder.startRecording(coroutineScope)

    try {
        waitForUpOrCancellation()?.consume()
    } finally {
        isRecordingVoice.value = false
        val wav = voiceRecorder.stopRecording()
        // A missing or zero-length file is treated as a recording that was too short.
        if (wav != null && wav.exists() && wav.length() > 0L) {
            isRecognizingVoice.value = true
            coroutineScope.launch {
                transcribeRecordedVoice(
                    wav = wav,
                    context = context,
                    commentText = commentText,
                    showVoiceInput = showVoiceInput,
                    isRecognizingVoice = isRecognizingVoice,
                )
            }
        } else {
            CustomToast.info(context, "录音时间太短")
            // Ends the gesture normally, even when waiting for the release was interrupted
            return
        }
    }
}
