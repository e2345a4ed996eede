/*
 * Sends a recorded WAV to VoiceTranscribeApi and merges the trimmed text into the comment, closing
 * the voice input on success; a blank result or any exception shows a failure toast.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.network.VoiceTranscribeApi
import com.fenvovel.mryq.utils.CustomToast
import java.io.File

internal suspend fun transcribeRecordedVoice(
    wav: File,
    context: Context,
    commentText: MutableState<String>,
    showVoiceInput: MutableState<Boolean>,
    isRecognizingVoice: MutableState<Boolean>,
) {
    try {
        val text = VoiceTranscribeApi.transcribeWavFile(wav).trim()
        if (text.isNotBlank()) {
            // Appends to the existing text with one space, for example "Hi  " plus "there" gives
            // "Hi there".
            commentText.value = if (commentText.value.isNotBlank()) {
                "${commentText.value.trimEnd()} $text"
            } else {
                text
            }
            showVoiceInput.value = false
        } else {
            CustomToast.failure(context, "语音识别结果为空")
        }
    } catch (error: Exception) {
        CustomToast.failure(context, error.message ?: "语音识别失败")
    } finally {
        isRecognizingVoice.value = false
        wav.delete()
    }
}
