/*
 * Wraps a per-item content-type lambda as an index-based function that looks up items[index].
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

internal class FriendsCircleChatListContentType(
    private val contentType: (FriendsCircleChatItem) -> Any?,
    private val items: List<FriendsCircleChatItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
