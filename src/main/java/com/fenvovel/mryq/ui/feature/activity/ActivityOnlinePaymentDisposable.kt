/*
 * Cleanup result for a Compose DisposableEffect that detaches a lifecycle observer and stops the
 * view model's countdown and polling.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ActivityOnlinePaymentDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: ActivityOnlinePaymentViewModel
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        viewModel.stopCountdown()
        viewModel.cancelPolling()
    }
}
