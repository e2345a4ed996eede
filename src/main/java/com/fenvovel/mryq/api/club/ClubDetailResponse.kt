/*
 * Pairs one club's ClubDetail with an integer count taken from the same response.
 */
package com.fenvovel.mryq.api.club

data class ClubDetailResponse(
    val count: Int,
    val club: ClubDetail
)
