package com.fenvovel.mryq.model

/**
 * PUT user/info 请求体。Null fields are left out by Gson, so only the given ones change.
 */
data class UpdateUserInfoRequest(
    val nickname: String? = null,
    val gender: String? = null,
    val age: Int? = null,
    val bio: String? = null,
    val location: String? = null,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null
)
