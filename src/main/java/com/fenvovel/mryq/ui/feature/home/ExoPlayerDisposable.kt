/*
 * Stops and then releases an ExoPlayer when the Compose disposable effect that returned this
 * result leaves composition.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

// ==================== ExoPlayer ====================
internal class ExoPlayerDisposable(private val exoPlayer: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.stop()
        exoPlayer.release()
    }
}
