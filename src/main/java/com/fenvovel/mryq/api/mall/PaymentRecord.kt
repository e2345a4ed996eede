/*
 * Holds one payment record and the items it covers, with every property nullable and defaulting to
 * null, so absent values read as null.
 */
package com.fenvovel.mryq.api.mall

data class PaymentRecord(
  val amount: Double? = null,
  val business_type: String? = null,
  val created_at: String? = null,
  val order_id: String? = null,
  val order_no: String? = null,
  val paid_at: String? = null,
  val payment_method: String? = null,
  val product_count: Int? = null,
  val product_names: String? = null,
  val refunded_at: String? = null,
  val status: String? = null,
  val items: List<PaymentRecordItem>? = null,
)
