/*
 * Turns a per-topic key function into an index-to-key lambda for a lazy list or grid.
 */
package com.fenvovel.mryq.ui.feature.springgala

import com.fenvovel.mryq.api.content.TopicItem

class TopicDiscussItemKey(
    private val key: (TopicItem) -> Any,
    private val items: List<TopicItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
