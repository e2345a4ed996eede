package com.fenvovel.mryq.model

import com.google.gson.annotations.SerializedName

/** 支付信息：pay_url 与 transaction_id */
data class AlipayPayInfo(
    @SerializedName("pay_url", alternate = ["payUrl"])
    val pay_url: String? = null,
    @SerializedName("transaction_id", alternate = ["transactionId"])
    val transaction_id: String? = null
)
