package com.fenvovel.mryq.ui.feature.springgala

import com.fenvovel.mryq.api.content.TopicItem

/**
 * Key lambda for the staggered grid: applies `key` to the item at the given index.
 */
class ItemKeyLambda(
    private val key: (com.fenvovel.mryq.api.content.TopicItem) -> Any,
    private val items: List<TopicItem>
) : (Int) -> Any {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
