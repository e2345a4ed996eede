/*
 * An index-to-key lambda that returns null for every topic, though the list lookup still throws on
 * an out-of-range index.
 */
package com.fenvovel.mryq.ui.feature.springgala

import com.fenvovel.mryq.api.content.TopicItem

class TopicDiscussItemNullKey(
    private val items: List<TopicItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
