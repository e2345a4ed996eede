/*
 * Holds one program participant as Gson reads it; every field is optional.
 */
package com.fenvovel.mryq.api.content

import com.google.gson.annotations.SerializedName

/**
 * Gson fills nickname from any of six JSON keys, but writes it only as nickname.
 */
data class ProgramParticipant(
    val id: String? = null,
    val user_id: String? = null,
    val program_id: String? = null,
    @SerializedName(value = "nickname", alternate = ["nick_name", "nickName", "user_name", "userName", "name"])
    val nickname: String? = null,
    val avatar: String? = null,
    val role: String? = null,
    val status: String? = null,
    val title: String? = null,
    val description: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
)
