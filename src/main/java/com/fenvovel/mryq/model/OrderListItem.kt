/*
 * Carries one order's record: ids, status, amounts as Double, timestamps as strings, an optional
 * receiver and an optional item list; nullable fields may be absent.
 */
package com.fenvovel.mryq.model

/**
 * Only business_type has a default, so all other fields must be supplied.
 */
data class OrderListItem(
    val business_type: String? = null,
    val cancelled_at: String?,
    val completed_at: String?,
    val created_at: String,
    val items: List<OrderItemDetail>?,
    val logistics_company: String?,
    val logistics_no: String?,
    val order_id: String,
    val order_no: String,
    val paid_at: String?,
    val pay_amount: Double,
    val payment_method: String?,
    val receiver: OrderReceiver?,
    val shipped_at: String?,
    val shipping_remark: String?,
    val source: String?,
    val status: String,
    val supplier_id: String?,
    val total_amount: Double,
    val transaction_id: String?,
    val updated_at: String,
    val user_id: String
)
