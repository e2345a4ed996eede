package com.fenvovel.mryq.ui.feature.activity

/**
 * Sealed, so an exhaustive `when` must cover every subclass; adding one breaks such handlers until
 * they handle it.
 */
sealed class ActivityOnlinePayEvent {
    data class Error(val message: String) : ActivityOnlinePayEvent()
    data class OpenAlipay(
        val payUrl: String,
        val orderId: String,
        val paymentId: String
    ) : ActivityOnlinePayEvent()
    /**
     * 支付成功事件
     * @param paymentId 支付 ID
     * @param orderId 订单 ID
     * @param title 活动标题
     * @param payMethod 支付方式
     */
    data class Success(
        val paymentId: String,
        val title: String,
        val orderId: String = "",
        val payMethod: String = ""
    ) : ActivityOnlinePayEvent()
    /**
     * Carries no data; one shared instance serves every emission.
     */
    data object WechatUnavailable : ActivityOnlinePayEvent()
}
