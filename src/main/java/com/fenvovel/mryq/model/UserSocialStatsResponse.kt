/*
 * Holds the counts of a user's received interactions and follow totals, as parsed by Gson.
 */
package com.fenvovel.mryq.model

import com.google.gson.annotations.SerializedName

/**
 * The follower, following and id fields accept several alternate key spellings; counts default to
 * zero and user_id to empty.
 */
data class UserSocialStatsResponse(
    val collections_received: Int = 0,
    val comments_received: Int = 0,
    @SerializedName("followers_count", alternate = ["follower_count", "fans_count"])
    val followers_count: Int = 0,
    @SerializedName("following_count", alternate = ["follow_count"])
    val following_count: Int = 0,
    val greetings_received: Int = 0,
    val likes_received: Int = 0,
    @SerializedName("user_id", alternate = ["userId", "id", "uid"])
    val user_id: String = "",
)
