/*
 * Releases a voice bubble's MediaPlayer when its Compose effect is disposed.
 */
package com.fenvovel.mryq.ui.feature.message

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class VoiceBubbleDisposable(private val playerState: MutableState<MediaPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        playerState.value?.release()
        // Clearing the state means later reads see no player rather than the released one.
        playerState.value = null
    }
}
