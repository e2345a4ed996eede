package com.talsatec.silverhair.ui.feature.mall

// 订单按钮
data class OrderButton(
    val text: String,
    val isPrimary: Boolean = false,
    val onClick: (() -> Unit)? = null
)
