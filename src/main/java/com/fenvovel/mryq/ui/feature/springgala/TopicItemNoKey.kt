/*
 * Returns a null key for every index; items[index] is still read, so invalid indices throw.
 */
package com.fenvovel.mryq.ui.feature.springgala

import com.fenvovel.mryq.api.content.TopicItem

class TopicItemNoKey(
    private val items: List<TopicItem>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? {
        items[index]
        return null
    }
}
