/*
 * Name is required; description and cover image default to null.
 */
package com.fenvovel.mryq.api.club

data class UpdateClubRequest(
    val name: String,
    val description: String? = null,
    val cover_image: String? = null,
)
