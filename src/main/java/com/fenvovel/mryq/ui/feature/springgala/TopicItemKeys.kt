/*
 * Turns a per-topic key function into an index-based key lookup by resolving items[index] first.
 */
package com.fenvovel.mryq.ui.feature.springgala

import com.fenvovel.mryq.api.content.TopicItem

class TopicItemKeys(
    private val key: (TopicItem) -> Any,
    private val items: List<TopicItem>
) : (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any = key(
        items[index]
    )
}
