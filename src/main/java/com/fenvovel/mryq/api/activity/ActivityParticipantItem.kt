package com.fenvovel.mryq.api.activity

import com.fenvovel.mryq.model.RegisteredUser

/**
 * 后端返回的参与者条目（活动参与者列表接口）
 */
data class ActivityParticipantItem(
    val user_id: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val age: Int? = null,
    val city: String? = null,
    val province: String? = null,
) {
    /**
     * Null text fields become empty strings; check-in is absent here, so it defaults to empty and
     * false.
     */
    fun toRegisteredUser(): RegisteredUser = RegisteredUser(
        avatar = avatar ?: "",
        check_in_at = "",
        is_check_in = false,
        nickname = nickname ?: "",
        user_id = user_id ?: "",
        age = age,
        city = city,
        province = province,
    )
}
