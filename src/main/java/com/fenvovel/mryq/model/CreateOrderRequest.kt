/*
 * Carries the order-creation request: product and pay method are required, and quantity defaults
 * to one.
 */
package com.fenvovel.mryq.model

data class CreateOrderRequest(
    val address_id: String?,
    val product_id: String,
    val sku_id: String? = null,
    val quantity: Int = 1,
    val coupon_id: String? = null,
    val remark: String? = null,
    val pay_method: String
)
