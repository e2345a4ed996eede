/*
 * One club announcement; its snake_case field names match the JSON keys Gson reads.
 */
package com.fenvovel.mryq.api.club

data class ClubAnnouncement(
    val title: String,
    val content: String,
    val created_at: String
)
