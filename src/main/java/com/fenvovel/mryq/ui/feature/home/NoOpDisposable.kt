/*
 * Gives a DisposableEffect a result with nothing to clean up on disposal.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
