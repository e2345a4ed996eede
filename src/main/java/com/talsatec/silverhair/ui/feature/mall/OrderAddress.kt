package com.talsatec.silverhair.ui.feature.mall

// 订单地址
data class OrderAddress(
    val location: String,
    val contact: String,
    val phone: String
)
