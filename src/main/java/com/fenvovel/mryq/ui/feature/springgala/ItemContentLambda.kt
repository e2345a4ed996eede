package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.fenvovel.mryq.api.content.TopicItem
import com.fenvovel.mryq.ui.navigation.Routes

/**
 * Item content for the staggered grid: shows a [TopicContentCard] whose click
 * navigates to `Routes.topicPost`.
 *
 * Uses `item.id` (content ID) first, falls back to `item.topic_id`, then to `topicId`.
 */
class ItemContentLambda(private val items: List<TopicItem>, private val topicId: String, private val onNavigate: (String) -> Unit, private val viewModel: TopicDetailViewModel) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        val item = items[index]
        // Keyed on item, topicId and onNavigate, so the click lambda is rebuilt only when one of
        // them changes.
        val onClick = remember(item, topicId, onNavigate) {
            {
                // A null or blank id falls back to topic_id, and a blank topic_id falls back to
                // topicId. For example, id " " with topic_id "" navigates with topicId.
                val effective = (item.id?.takeIf { it.isNotBlank() }) ?: item.topic_id.ifBlank { topicId }
                onNavigate(Routes.topicPost(effective))
            }
        }
        TopicContentCard(
            item = item,
            onClick = onClick,
            viewModel = viewModel
        )
    }

}
