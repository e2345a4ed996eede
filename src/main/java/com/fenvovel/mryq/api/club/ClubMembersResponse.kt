/*
 * A page of members with its number, size and total.
 */
package com.fenvovel.mryq.api.club

data class ClubMembersResponse(
    val list: List<ClubMemberItem>,
    val page: Int,
    val page_size: Int,
    val total: Int,
)
