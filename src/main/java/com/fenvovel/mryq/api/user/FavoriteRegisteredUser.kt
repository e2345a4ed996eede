/*
 * Holds a user's avatar and nickname, both nullable and defaulting to null.
 */
package com.fenvovel.mryq.api.user

data class FavoriteRegisteredUser(
    val avatar: String? = null,
    val nickname: String? = null
)
