/*
 * Holds one product line of a payment record, with each property nullable.
 */
package com.fenvovel.mryq.api.mall

/**
 * Every property defaults to null, so the no-argument constructor yields an all-null item.
 */
data class PaymentRecordItem(
  val amount: Double? = null,
  val created_at: String? = null,
  val order_id: String? = null,
  val order_no: String? = null,
  val payment_method: String? = null,
  val product_id: String? = null,
  val product_name: String? = null,
  val quantity: Int? = null,
  val status: String? = null,
  val unit_price: Double? = null,
)
