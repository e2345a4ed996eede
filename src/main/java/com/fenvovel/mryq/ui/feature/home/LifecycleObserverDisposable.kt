/*
 * Lets a Compose DisposableEffect detach a lifecycle observer from its owner's lifecycle when the
 * effect is disposed; it only removes and never registers.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
