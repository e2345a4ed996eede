/*
 * Ties a lifecycle observer to a Compose disposable effect, so disposing the effect detaches the
 * observer from its owner's lifecycle.
 */
package com.fenvovel.mryq.ui.feature.publish

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
