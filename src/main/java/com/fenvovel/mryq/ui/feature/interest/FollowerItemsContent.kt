/*
 * Draws the follower row at a given index of a lazy list. The card's enabled flag comes from the
 * view model's busy user ids, and its click handlers are remembered.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class FollowerItemsContent(
    private val items: List<FollowerItem>,
    private val viewModel: FollowerViewModel,
    private val context: Context
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws.
        val item = items[index]
        // true while no request for this user is in progress
        val isBusy = item.id !in viewModel.busyUserIds
        val onClick = remember { FollowerItemNoOpAction }
        // Keyed on view model, item and context, so these handlers are rebuilt when the row's item
        // changes.
        val onOpen = remember(viewModel, item, context) { FollowerItemOpenAction(viewModel, item, context) }
        val onRemove = remember(viewModel, item, context) { FollowerItemRemoveAction(viewModel, item, context) }
        FollowerItemCard(
            item = item,
            enabled = isBusy,
            onClick = onClick,
            onFollowBack = onOpen,
            onMutualClick = onRemove
        )
    }
}
