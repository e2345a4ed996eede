/*
 * One member of a club, with every field held as a non-null string.
 */
package com.fenvovel.mryq.api.club

data class ClubMemberItem(
    val avatar: String,
    val bio: String,
    val club_id: String,
    val id: String,
    val joined_at: String,
    val nickname: String,
    val role: String,
    val status: String,
    val user_id: String,
)
