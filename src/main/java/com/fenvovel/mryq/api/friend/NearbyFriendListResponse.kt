/*
 * Holds one page of nearby users; only the list is nullable.
 */
package com.fenvovel.mryq.api.friend

data class NearbyFriendListResponse(
    val list: List<NearbyFriendItem>?,
    val page: Int,
    val page_size: Int,
    val total: Int
)
