/*
 * Turns a per-item key function into an index-based key lookup over items for lazy lists.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

internal class FriendsCircleInteractionKey(
    private val key: (FriendsCircleInteractionItem) -> Any,
    private val items: List<FriendsCircleInteractionItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(
        items[index]
    )
}
