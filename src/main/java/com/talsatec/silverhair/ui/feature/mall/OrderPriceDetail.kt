/*
 * Holds an order's product total, shipping and paid amounts as strings.
 */
package com.talsatec.silverhair.ui.feature.mall

data class OrderPriceDetail(
    val productTotal: String,
    val shipping: String,
    val actualPayment: String
)
