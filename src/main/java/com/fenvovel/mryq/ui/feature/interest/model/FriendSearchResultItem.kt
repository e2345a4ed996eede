/*
 * Immutable data for one friend search result, with friendStatus defaulting to "stranger".
 */
package com.fenvovel.mryq.ui.feature.interest.model

data class FriendSearchResultItem(
    val userId: String,
    val nickname: String,
    val avatar: String?,
    val subtitle: String? = null,
    val friendStatus: String = "stranger",
)
