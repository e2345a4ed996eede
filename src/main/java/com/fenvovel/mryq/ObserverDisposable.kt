/*
 * Returned from a Compose DisposableEffect, it detaches the given observer from the process-wide
 * lifecycle when the effect leaves composition.
 */
package com.fenvovel.mryq

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

class ObserverDisposable(
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
    }

}
