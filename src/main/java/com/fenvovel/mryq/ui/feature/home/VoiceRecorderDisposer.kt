/*
 * A disposal result for a composable effect that stops the recorder and deletes the file that
 * stopping returns, skipping the delete when that is null.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.compose.runtime.DisposableEffectResult

import com.fenvovel.mryq.ui.feature.activity.AsrVoiceRecorder

internal class VoiceRecorderDisposer(
    private val voiceRecorder: AsrVoiceRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        voiceRecorder.stopRecording()?.delete()
    }
}
