package com.fenvovel.mryq.api.content

import com.google.gson.annotations.SerializedName

/**
 * Missing keys stay null; id is also read from "user_id" or "userId" keys.
 */
data class Author(
    @SerializedName(value = "id", alternate = ["user_id", "userId"])
    val id: String? = null,
    val user_id: String? = null,
    val nickname: String? = null,
    val avatar: String? = null
)
