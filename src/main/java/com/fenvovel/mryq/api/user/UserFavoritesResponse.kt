/*
 * One page from user/favorites; total stays null when the server omits it.
 */
package com.fenvovel.mryq.api.user

data class UserFavoritesResponse(
    val list: List<UserFavoriteItem> = emptyList(),
    val limit: Int = 10,
    val page: Int = 1,
    val total: Int? = null
)
