package com.fenvovel.mryq.api.user

/** 活动地点 DTO */
data class ActivityLocationDto(
    val id: String? = null,
    val address: String? = null,
    val address_detail: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val created_at: String? = null,
    val updated_at: String? = null
)
