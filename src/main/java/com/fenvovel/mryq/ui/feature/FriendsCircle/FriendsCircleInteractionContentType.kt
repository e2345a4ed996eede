/*
 * Adapts a per-item content-type function into an index-based lookup over items, as lazy list
 * builders expect.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

internal class FriendsCircleInteractionContentType(
    private val contentType: (FriendsCircleInteractionItem) -> Any?,
    private val items: List<FriendsCircleInteractionItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(
        items[index]
    )
}
