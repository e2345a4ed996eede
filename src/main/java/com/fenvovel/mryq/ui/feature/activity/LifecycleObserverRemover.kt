/*
 * Removes the given observer from the owner's lifecycle when the enclosing DisposableEffect is
 * disposed, so the observer does not outlive the composition.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// ====================== 生命周期观察者（DisposableEffect） ======================

/**
 * ActivityScreen: DisposableEffect 的生命周期观察者移除器。
 *
 * 离开组合时从生命周期中移除观察者。
 */
class LifecycleObserverRemover(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
