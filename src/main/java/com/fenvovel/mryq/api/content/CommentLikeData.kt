package com.fenvovel.mryq.api.content

import com.google.gson.annotations.SerializedName

/**
 * A comment's like state after a like, unlike or toggle.
 */
data class CommentLikeData(
    @SerializedName(value = "liked", alternate = ["is_liked", "isLiked"])
    val liked: Boolean = false,
    @SerializedName(value = "like_count", alternate = ["likeCount"])
    val likeCount: Int = 0
) {
    val like_count: Int get() = likeCount
}
