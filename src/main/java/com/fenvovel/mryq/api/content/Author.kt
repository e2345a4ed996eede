package com.fenvovel.mryq.api.content

import com.google.gson.annotations.SerializedName

/**
 * Missing keys stay null; id is also read from the "userId" key ("user_id" has its own field).
 */
data class Author(
    @SerializedName(value = "id", alternate = ["userId"])
    val id: String? = null,
    val user_id: String? = null,
    val nickname: String? = null,
    val avatar: String? = null
)
