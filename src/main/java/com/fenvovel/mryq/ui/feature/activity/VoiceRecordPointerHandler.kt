/*
 * Turns each press-and-hold on the attached element into a voice capture. On press it checks the
 * microphone permission and records until the pointer lifts or is cancelled. It then uploads the
 * resulting file for transcription on the supplied coroutine scope. Shared Compose states tie it
 * to the UI: the recording flag brackets the recorder's start and stop, the recognizing flag
 * blocks new presses until the upload ends, and a successful result is appended to the comment
 * text and hides the voice panel.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.core.content.ContextCompat
import com.fenvovel.mryq.network.VoiceTranscribeApi
import com.fenvovel.mryq.ui.components.RuntimePermissionRequester
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 按住说话的手势识别器 —— 管理：权限检查 → 开始录音 → 松手停止 → 上传识别 → 填入输入框
 */
internal class VoiceRecordPointerHandler(
    private val context: Context,
    private val permissionRequester: RuntimePermissionRequester,
    private val voiceRecorder: AsrVoiceRecorder,
    private val coroutineScope: CoroutineScope,
    private val isRecognizingVoiceState: MutableState<Boolean>,
    private val isRecordingVoiceState: MutableState<Boolean>,
    private val commentState: MutableState<String>,
    private val showVoiceInputState: MutableState<Boolean>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Passing requireUnconsumed = false takes the press even if another handler already
            // consumed it.
            val down = awaitFirstDown(requireUnconsumed = false)
            down.consume()

            // While a transcription is still running, the press is swallowed until release so a
            // second recording cannot start; the flag is cleared only in the upload coroutine's
            // finally block.
            if (isRecognizingVoiceState.value) {
                waitForUpOrCancellation()?.consume()
                return@awaitEachGesture
            }

            val audioPermission = Manifest.permission.RECORD_AUDIO
            val hasPermission = ContextCompat.checkSelfPermission(
                context,
                audioPermission
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasPermission) {
                // The request completes asynchronously and this gesture never records, so after
                // granting the user must press again.
                permissionRequester.request(audioPermission) { granted ->
                    if (!granted) {
                        CustomToast.failure(context, "需要录音权限才能使用语音输入")
                    }
                }
                waitForUpOrCancellation()?.consume()
                return@awaitEachGesture
            }

            isRecordingVoiceState.value = true
            voiceRecorder.startRecording(coroutineScope)

            // Stopping in finally releases the recorder and resets the flag whether the finger
            // lifts, the gesture is cancelled (null result), or this coroutine itself is
            // cancelled.
            try {
                val up = waitForUpOrCancellation()
                up?.consume()
            } finally {
                isRecordingVoiceState.value = false
                val file = voiceRecorder.stopRecording()

                // A null, missing or zero-byte file is treated as a recording that is too short.
                if (file != null && file.exists() && file.length() > 0) {
                    isRecognizingVoiceState.value = true
                    coroutineScope.launch {
                        try {
                            val text = VoiceTranscribeApi.transcribeWavFile(file).trim()
                            if (text.isBlank()) {
                                CustomToast.failure(context, "语音识别结果为空")
                            } else {
                                // For example, existing text "nice  " plus result "great" becomes
                                // "nice great", while blank existing text becomes just "great".
                                commentState.value = if (commentState.value.isBlank()) {
                                    text
                                } else {
                                    commentState.value.trimEnd() + " " + text
                                }
                                showVoiceInputState.value = false
                            }
                        } catch (e: Exception) {
                            // The exception's own message is shown when present.
                            CustomToast.failure(context, e.message ?: "语音识别失败")
                        } finally {
                            isRecognizingVoiceState.value = false
                            // The launched coroutine owns the file and deletes it after both
                            // success and failure.
                            file.delete()
                        }
                    }
                } else {
                    CustomToast.info(context, "录音时间太短")
                    // A recording that is too short ends the gesture quietly, even when interrupted
                    return@awaitEachGesture
                }
            }
        }
    }
}
