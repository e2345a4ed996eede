/*
 * Renders one feed row of a lazy list by its index. The class holds the feed items and a shared
 * set of comment-sheet states. Each call casts the item at the index, builds a remembered
 * FeedCommentSheetHandler over those states, and passes it on to FriendsCircleFeedListItem. Every
 * row's handler is built from the same MutableState holders.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.ui.components.FeedImagePreviewState
import com.fenvovel.mryq.ui.feature.interest.model.FriendViewModel

class FriendsCircleFeedTabItemContent(
    private val items: List<Any?>,
    private val imagePreviewState: FeedImagePreviewState,
    private val viewModel: FriendViewModel,
    private val onNavigate: (String) -> Unit,
    private val commentTargetId: MutableState<String?>,
    private val commentTargetType: MutableState<String>,
    private val commentSeedTotal: MutableState<Int>,
    private val showCommentSheet: MutableState<Boolean>,
    private val commentTotal: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items and the element must be a FeedItemData, or this throws; a
        // null element also fails the cast.
        val item = items[index] as FeedItemData
        // The comment handler is keyed on every state except commentTotal.
        val handler = remember(commentTargetId, commentTargetType, commentSeedTotal, showCommentSheet) {
            // The keys are the state holders themselves, so the handler is rebuilt only when a
            // different holder is passed, not when a held value changes.
            FeedCommentSheetHandler(
                targetIdState = commentTargetId,
                targetTypeState = commentTargetType,
                seedTotalState = commentSeedTotal,
                commentTotalState = commentTotal,
                showSheetState = showCommentSheet,
            )
        }
        FriendsCircleFeedListItem(
            data = item,
            state = imagePreviewState,
            model = viewModel,
            onNavigate = onNavigate,
            onOpenComments = handler,
        )
    }
}
