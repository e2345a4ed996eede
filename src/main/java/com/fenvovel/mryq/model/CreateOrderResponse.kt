/*
 * Holds the server's reply after an order is created, including optional Alipay payment details.
 */
package com.fenvovel.mryq.model

import com.google.gson.annotations.SerializedName

/**
 * Amount and pay URL each accept an alternate JSON key; if both spellings appear, Gson keeps the
 * later one.
 */
data class CreateOrderResponse(
    val order_id: String,
    val payment_id: String? = null,
    @SerializedName(value = "pay_amount", alternate = ["amount"])
    val pay_amount: Double? = null,
    val status: String? = null,
    val expired_at: String? = null,
    @SerializedName(value = "pay_url", alternate = ["payUrl"])
    val pay_url: String? = null,
    val alipay: AlipayPayInfo? = null
)
