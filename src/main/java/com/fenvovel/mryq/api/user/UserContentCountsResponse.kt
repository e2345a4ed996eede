/*
 * Response data for user/content-counts: moment and activity totals, zero when absent.
 */
package com.fenvovel.mryq.api.user

data class UserContentCountsResponse(
    val user_id: String? = null,
    val moment_count: Int = 0,
    val activity_count: Int = 0
)
