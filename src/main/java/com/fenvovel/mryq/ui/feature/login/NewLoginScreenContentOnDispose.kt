/*
 * Provides an effect disposal result whose dispose step does nothing.
 */
package com.fenvovel.mryq.ui.feature.login

import androidx.compose.runtime.DisposableEffectResult

internal class NewLoginScreenContentOnDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
