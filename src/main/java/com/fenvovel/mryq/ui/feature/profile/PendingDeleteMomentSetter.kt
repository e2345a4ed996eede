/*
 * Callback that marks one feed item as the moment awaiting deletion by storing it in shared
 * Compose state.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.api.content.FeedItemData

internal class PendingDeleteMomentSetter(
    private val feedData: FeedItemData,
    private val pendingDeleteMoment: MutableState<FeedItemData?>
) : () -> Unit {
    override fun invoke() {
        pendingDeleteMoment.value = feedData
    }
}
