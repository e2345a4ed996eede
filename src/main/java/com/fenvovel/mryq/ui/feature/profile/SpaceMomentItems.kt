/*
 * Renders one feed moment row of a lazy list. It reads the element at the given index, casts it to
 * FeedItemData, and passes it to SpaceFeedItem with flags and callbacks built from shared
 * MutableState holders. Callbacks are remembered per item, so recomposition reuses them until
 * their inputs change.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.fenvovel.mryq.api.content.FeedItemData

class SpaceMomentItems(
    private val items: List<*>,
    private val onNavigate: (Any?) -> Unit,
    private val spaceViewModel: SpaceViewModel,
    private val context: Context,
    private val commentTargetId: MutableState<String?>,
    private val commentTargetType: MutableState<String?>,
    private val showCommentSheet: MutableState<Boolean>,
    private val isMySpaceState: MutableState<Boolean>,
    private val pendingDeleteMoment: MutableState<FeedItemData?>,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        // Any element that is not FeedItemData throws ClassCastException here.
        val item = items[p2] as FeedItemData
        // The follow control shows only outside one's own space.
        val z = !isMySpaceState.value
        val function0 = onNavigate
        // Delete needs both own space and a non-blank id; for example, an id of "  " hides it.
        val z1 = isMySpaceState.value && !item.id.isNullOrBlank()
        val function1 = remember(item) { PendingDeleteMomentSetter(item, pendingDeleteMoment) }
        val function2 = remember(
            item,
            spaceViewModel,
            context
        ) { TopicLikeToggle(item, spaceViewModel, context) }
        // Keyed on the state holders, not their values, so writes to them do not rebuild the
        // opener.
        val function3 = remember(item, commentTargetId, commentTargetType, showCommentSheet) {
            TopicCommentOpener(item, commentTargetId, commentTargetType, showCommentSheet)
        }
        val function4 = remember(
            item,
            spaceViewModel,
            context
        ) { TopicCollectToggle(item, spaceViewModel, context) }
        SpaceFeedItem(
            item = item,
            onNavigate = function0,
            showFollow = z,
            showDelete = z1,
            onDelete = function1,
            onAction = function2,
            onComment = function3,
            onShare = function4,
        )
    }
}
