package com.fenvovel.mryq.ui.feature.springgala

import com.fenvovel.mryq.api.content.TopicItem

/**
 * Content-type lambda for the staggered grid: every item has a null content type.
 */
class ItemContentTypeLambda(
    private val items: List<TopicItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Like the other grid lambdas, this lookup throws for an index outside items.
        items[index]
        return null
    }
}
