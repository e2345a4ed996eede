/*
 * Wraps handleVoiceGesture as a pointer-input handler object that holds every dependency and state
 * the gesture needs. The states are shared across gestures and with the UI, so a flag set during
 * one press, such as isRecognizingVoice, shapes how the next press is handled.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.fenvovel.mryq.ui.components.RuntimePermissionRequester
import com.fenvovel.mryq.ui.feature.activity.AsrVoiceRecorder
import kotlinx.coroutines.CoroutineScope

internal class VoiceInputPointerHandler(
    private val context: Context,
    private val permissionRequester: RuntimePermissionRequester,
    private val voiceRecorder: AsrVoiceRecorder,
    private val coroutineScope: CoroutineScope,
    private val isRecognizingVoice: MutableState<Boolean>,
    private val isRecordingVoice: MutableState<Boolean>,
    private val commentText: MutableState<String>,
    private val showVoiceInput: MutableState<Boolean>,
) : PointerInputEventHandler {
    /**
     * awaitEachGesture restarts the block after each gesture ends, so every new press runs
     * handleVoiceGesture from a fresh awaitFirstDown.
     */
    override suspend fun PointerInputScope.invoke() = awaitEachGesture {
        handleVoiceGesture(
            context = context,
            permissionRequester = permissionRequester,
            voiceRecorder = voiceRecorder,
            coroutineScope = coroutineScope,
            isRecognizingVoice = isRecognizingVoice,
            isRecordingVoice = isRecordingVoice,
            commentText = commentText,
            showVoiceInput = showVoiceInput,
        )
    }
}
