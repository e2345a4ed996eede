package com.fenvovel.mryq.model

import com.google.gson.annotations.SerializedName

// 支付响应
data class PayOrderResponse(
    val payment_id: String? = null,
    val order_id: String? = null,
    @SerializedName("amount", alternate = ["pay_amount"])
    val amount: Double? = null,
    val status: String? = null,
    @SerializedName("pay_url", alternate = ["payUrl"])
    val pay_url: String? = null,                  // 支付链接
    val alipay: AlipayPayInfo? = null             // 支付宝支付信息
)
