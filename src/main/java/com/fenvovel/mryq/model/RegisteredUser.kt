package com.fenvovel.mryq.model

/**
 * 已报名用户信息。
 *
 * @property user_id 用户id
 * @property nickname 昵称
 * @property avatar 头像 URL
 * @property check_in_at 签到时间
 * @property is_check_in 是否已签到
 * @property province 省份（可能为空）
 * @property city 城市（可能为空）
 */
data class RegisteredUser(
    val avatar: String,
    val check_in_at: String,
    val is_check_in: Boolean,
    val nickname: String,
    val user_id: String,
    val age: Int? = null,
    val city: String? = null,
    val province: String? = null,
)
