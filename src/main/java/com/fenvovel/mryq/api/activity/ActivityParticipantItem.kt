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
     * Null text fields become empty strings; education and verification are absent here, so they
     * default to empty and false.
     */
    fun toRegisteredUser(): RegisteredUser = RegisteredUser(
        avatar = avatar ?: "",
        educationDisplayName = "",
        isVerified = false,
        name = nickname ?: "",
        userId = user_id ?: "",
        age = age,
        city = city,
        province = province,
    )
}
