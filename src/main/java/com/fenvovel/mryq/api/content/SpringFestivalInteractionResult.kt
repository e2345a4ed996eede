package com.fenvovel.mryq.api.content

import com.google.gson.annotations.SerializedName

/**
 * State of a program after a like, unlike, favorite or unfavorite; absent flags stay null.
 */
data class SpringFestivalInteractionResult(
    @SerializedName(value = "is_liked", alternate = ["isLiked", "liked"])
    val isLiked: Boolean? = null,
    @SerializedName(value = "vote_count", alternate = ["voteCount", "votes"])
    val voteCount: Int? = null,
    @SerializedName(value = "is_favorited", alternate = ["isFavorited", "favorited"])
    val isFavorited: Boolean? = null
)
