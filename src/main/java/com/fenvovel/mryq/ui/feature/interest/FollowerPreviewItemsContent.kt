/*
 * Draws a preview follower row at a given index with shared no-op handlers, so the card needs no
 * view model or context.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class FollowerPreviewItemsContent(
    private val items: List<FollowerItem>
) {

    /**
     * Throws if index lies outside items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // enabled keeps its default value in the preview
        FollowerItemCard(
            item = items[index],
            onClick = remember { FollowerPreviewNoOp1 },
            onFollowBack = remember { FollowerPreviewNoOp2 },
            onMutualClick = remember { FollowerPreviewNoOp3 }
        )
    }
}
