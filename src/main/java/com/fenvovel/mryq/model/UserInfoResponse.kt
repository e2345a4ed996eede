/*
 * Describes a user profile as read from JSON by Gson, with snake_case property names matching the
 * payload keys and every field nullable so that absent keys are tolerated.
 */
package com.fenvovel.mryq.model

import com.google.gson.annotations.SerializedName

/**
 * Balance and interest also bind from alternate keys, so one model reads payloads that name them
 * commission_balance, commissionBalance or interests.
 */
data class UserInfoResponse(
    val user_id: String?,
    val nickname: String?,
    val avatar: String?,
    val phone: String?,
    val gender: String?,
    val age: Int?,
    val bio: String?,
    val level: String?,
    val growth_value: Int?,
    val pet_url: String? = null,
    val created_at: String?,
    val is_self: Boolean? = null,
    // 接收从后端传来的关注状态
    @SerializedName("is_following") val is_following: Boolean? = null,
    val birthday: String? = null,
    // 接收定位 String 类型数据
    val location: String? = null,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    @SerializedName(value = "balance", alternate = ["commission_balance", "commissionBalance"])
    val balance: Double? = null,
    // 接收兴趣标签字符串数组
    @SerializedName(value = "interest", alternate = ["interests"])
    val interest: List<String>? = null
)
