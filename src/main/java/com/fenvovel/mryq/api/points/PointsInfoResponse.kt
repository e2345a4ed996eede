/*
 * Points summary from the API; every field is nullable, so callers must handle missing counts.
 */
package com.fenvovel.mryq.api.points

data class PointsInfoResponse(
    val expired: Int? = null,
    val points: Int? = null,
    val total: Int? = null,
    val used: Int? = null,
    val user_id: String? = null
)
