package com.fenvovel.mryq.api.friend

// ========= 附近用户 =========

data class NearbyFriendItem(
    val avatar: String? = null,
    val city: String? = null,
    val distance: Double,
    val gender: String? = null,
    val lat: Double,
    val lng: Double,
    val nickname: String? = null,
    val province: String? = null,
    val user_id: String? = null
)
