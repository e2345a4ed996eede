/*
 * Turns a per-topic span function into an index-to-span lambda for a lazy staggered grid, so each
 * cell's span follows its topic.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import com.fenvovel.mryq.api.content.TopicItem

class TopicDiscussItemSpan(
    private val span: (TopicItem) -> StaggeredGridItemSpan,
    private val items: List<TopicItem>
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan {
        return span.invoke(items[index])
    }
}
