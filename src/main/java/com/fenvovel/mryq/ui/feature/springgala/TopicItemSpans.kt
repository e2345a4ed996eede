/*
 * Turns a per-topic span function into an index-based span lookup; an index outside items throws
 * from the list access.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

import com.fenvovel.mryq.api.content.TopicItem

class TopicItemSpans(
    private val span: (TopicItem) -> StaggeredGridItemSpan,
    private val items: List<TopicItem>
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(
        index: Int
    ): StaggeredGridItemSpan = span(
        items[index]
    )
}
