/*
 * Groups an order's number, timestamps and payment method as plain strings.
 */
package com.talsatec.silverhair.ui.feature.mall

data class OrderInfo(
    val orderNumber: String,
    val shippingTime: String,
    val paymentTime: String,
    val createTime: String,
    val paymentMethod: String
)
