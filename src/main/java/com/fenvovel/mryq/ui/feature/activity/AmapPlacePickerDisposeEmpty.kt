/*
 * A no-op dispose result for effects that have nothing to release.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.runtime.DisposableEffectResult

internal class AmapPlacePickerDisposeEmpty : DisposableEffectResult {
    override fun dispose() {
    }

}
