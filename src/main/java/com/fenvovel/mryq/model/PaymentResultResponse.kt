package com.fenvovel.mryq.model

import com.google.gson.annotations.SerializedName

// 支付结果查询响应
data class PaymentResultResponse(
    val payment_id: String? = null,
    val order_id: String? = null,
    val order_no: String? = null,
    val amount: Double? = null,
    val status: String? = null,
    @SerializedName("payment_method", alternate = ["pay_method", "payMethod"])
    val payment_method: String? = null,
    val transaction_id: String? = null,
    val paid_at: String? = null,
    val product_names: String? = null,
    val business_type: String? = null
)
