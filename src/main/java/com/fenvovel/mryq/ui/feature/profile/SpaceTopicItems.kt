/*
 * Renders one topic row of a lazy list by casting the indexed element to TopicItem and passing it
 * to SpaceTopicCard. The card gets a collected flag, an own-space flag and remembered action
 * callbacks. The collected flag combines the item's own field with the ids the view model tracks,
 * and it is also a remember key for the collect toggle.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.fenvovel.mryq.api.content.TopicItem

class SpaceTopicItems(
    private val items: List<*>,
    private val spaceViewModel: SpaceViewModel,
    private val onNavigate: (Any?) -> Unit,
    private val context: Context,
    private val commentTargetId: MutableState<String?>,
    private val commentTargetType: MutableState<String?>,
    private val showCommentSheet: MutableState<Boolean>,
    private val isMySpaceState: MutableState<Boolean>,
    private val pendingDeleteTopic: MutableState<TopicItem?>,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        val item = items[p2] as TopicItem
        // True when the item says so or its topic_id is in topicCollectedIds; a null is_collected
        // falls back to that set.
        val z = item.is_collected == true || spaceViewModel.topicCollectedIds.contains(item.topic_id)
        val z1 = isMySpaceState.value
        val function = remember(item) { SpaceDeleteTopicAction(item, pendingDeleteTopic) }
        val function1 = onNavigate
        val function2 = remember(
            spaceViewModel,
            item,
            context
        ) { SpaceToggleLikeAction(spaceViewModel, item, context) }
        val function3 = remember(item, commentTargetId, commentTargetType, showCommentSheet) {
            SpaceOpenCommentAction(item, commentTargetId, commentTargetType, showCommentSheet)
        }
        // Including z rebuilds the toggle when the collected state flips, so it is built with the
        // current value.
        val function4 = remember(
            spaceViewModel,
            item,
            z,
            context
        ) { SpaceToggleCollectAction(spaceViewModel, item, z, context) }
        SpaceTopicCard(
            item = item,
            isCollected = z,
            isMySpace = z1,
            onDelete = function,
            onNavigate = function1,
            onAction = function2,
            onComment = function3,
            onToggleCollect = function4,
        )
    }
}
