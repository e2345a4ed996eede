/*
 * One line item of an order: product, SKU, spec, cover, unit price and quantity, all declared
 * non-nullable.
 */
package com.fenvovel.mryq.model

data class OrderItemDetail(
    val cover: String,
    val created_at: String,
    val id: String,
    val name: String,
    val order_id: String,
    val price: Double,
    val product_id: String,
    val quantity: Int,
    val sku_id: String,
    val spec_value: String
)
