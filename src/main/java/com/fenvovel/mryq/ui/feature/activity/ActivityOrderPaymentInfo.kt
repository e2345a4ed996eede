package com.fenvovel.mryq.ui.feature.activity

/**
 * 支付信息数据类
 * @param orderNo 订单号
 * @param amount 支付金额
 * @param paymentMethod 支付方式
 * @param paidAt 支付时间
 * @param transactionId 交易流水号
 */
data class ActivityOrderPaymentInfo(
    val orderNo: String? = null,
    val amount: Double? = null,
    val paymentMethod: String? = null,
    val paidAt: String? = null,
    val transactionId: String? = null
)
