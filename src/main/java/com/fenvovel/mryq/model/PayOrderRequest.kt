package com.fenvovel.mryq.model

// 支付请求
data class PayOrderRequest(
    val order_id: String,            // 订单ID
    val pay_method: String           // 支付方式
)
