package com.talsatec.silverhair.ui.feature.mall

import androidx.compose.ui.graphics.Color

// 订单详情数据类
data class OrderDetail(
    val id: String,
    val status: String,
    val statusColor: Color,
    val address: OrderAddress,
    val products: List<OrderProduct>,
    val priceDetail: OrderPriceDetail,
    val orderInfo: OrderInfo,
    val recommendedProducts: List<RecommendedProduct>
)
