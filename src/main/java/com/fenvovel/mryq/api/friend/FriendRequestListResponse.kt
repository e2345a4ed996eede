/*
 * Wraps one page of friend requests; the page size may come as limit or page_size.
 */
package com.fenvovel.mryq.api.friend

data class FriendRequestListResponse(
    val list: List<FriendRequestItem>? = null,
    val total: Int? = null,
    val page: Int? = null,
    val limit: Int? = null,
    val page_size: Int? = null
)
