/*
 * Maps a lazy-list index to its entry's key; key must give distinct values, because LazyColumn
 * rejects duplicate keys.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

/**
 * 为 LazyColumn 提供 stable key。
 */
class FriendsCircleNearbyKeyProvider(
    private val key: (NearbyListEntry) -> Any,
    private val items: List<NearbyListEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
