/*
 * One check-in record; every field defaults to null, and the rewards and consecutive-day count are
 * integers.
 */
package com.fenvovel.mryq.api.user

data class CheckinRecordItem(
    val id: String? = null,
    val user_id: String? = null,
    val checkin_date: String? = null,
    val created_at: String? = null,
    val base_reward: Int? = null,
    val extra_reward: Int? = null,
    val consecutive_days: Int? = null
)
