package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

import com.fenvovel.mryq.api.content.TopicItem

/**
 * Span lambda for the staggered grid: applies `span` to the item at the given index.
 */
class ItemSpanLambda(private val span: (com.fenvovel.mryq.api.content.TopicItem) -> StaggeredGridItemSpan, private val items: List<TopicItem>) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan {
        // The span depends only on the item at that index; an index outside items throws.
        return span(items[index])
    }

}
