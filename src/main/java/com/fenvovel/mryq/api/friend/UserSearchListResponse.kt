/*
 * One page of user search results; any missing field stays null.
 */
package com.fenvovel.mryq.api.friend

data class UserSearchListResponse(
    val list: List<UserSearchItem>? = null,
    val total: Int? = null,
    val page: Int? = null,
    val limit: Int? = null
)
