/*
 * Carries a compact user summary of follow counts, unread count and id.
 */
package com.fenvovel.mryq.model

import com.google.gson.annotations.SerializedName

/**
 * SerializedName binds the camelCase properties to snake_case or alternate JSON keys.
 */
data class UserSummaryResponse(
    @SerializedName("followers_count", alternate = ["follower_count", "fans_count"]) val followersCount: Int = 0,
    @SerializedName("following_count", alternate = ["follow_count"]) val followingCount: Int = 0,
    @SerializedName("unread_count") val unreadCount: Int = 0,
    @SerializedName("user_id", alternate = ["userId", "id", "uid"]) val userId: String = ""
)
