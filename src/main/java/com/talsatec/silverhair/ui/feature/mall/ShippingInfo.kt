package com.talsatec.silverhair.ui.feature.mall

// 物流信息
data class ShippingInfo(
    val location: String,
    val freeShipping: Boolean
)
