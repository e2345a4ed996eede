/*
 * Holds check-in reward, point and day counts, each null when absent.
 */
package com.fenvovel.mryq.api.user

data class DailyCheckinResponse(
    val reward_points: Int? = null,
    val current_points: Int? = null,
    val total_days: Int? = null,
    val continuous_days: Int? = null
)
