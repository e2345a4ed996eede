/*
 * Holds a single list of owned clubs, as ClubItem values.
 */
package com.fenvovel.mryq.api.club

data class MyClubsResponse(
    val owned: List<ClubItem>,
)
