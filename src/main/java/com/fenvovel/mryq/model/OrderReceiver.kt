package com.fenvovel.mryq.model

/**
 * 收货人信息。
 */
data class OrderReceiver(
    val address_id: String,
    val city: String,
    val detail: String,
    val district: String,
    val name: String,
    val phone: String,
    val province: String
)
