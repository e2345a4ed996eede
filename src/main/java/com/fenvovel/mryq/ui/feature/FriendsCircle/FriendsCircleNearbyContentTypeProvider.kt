/*
 * Maps a lazy-list index to a content type by applying contentType to the entry at that index in
 * items.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

/**
 * 为 LazyColumn 提供 content type。
 */
class FriendsCircleNearbyContentTypeProvider(
    private val contentType: (NearbyListEntry) -> Any?,
    private val items: List<NearbyListEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
