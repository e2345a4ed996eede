/*
 * Undoes a lifecycle observer registration when a DisposableEffect leaves composition or restarts,
 * by removing the given observer from the owner's lifecycle.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class FriendsCircleInteractionDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(
            observer
        )
    }
}
