package com.fenvovel.mryq.api.friend

/**
 * list may be null; total counts all friends, not this page.
 */
data class FriendListResponse(
    val list: List<FriendItem>? = null,
    val total: Int = 0,
    val page: Int? = null,
    val limit: Int? = null
)
