/*
 * Holds one order's display data for the order list: ids, status and its color, product text,
 * prices kept as strings, quantity and buttons.
 */
package com.talsatec.silverhair.ui.feature.mall

import androidx.compose.ui.graphics.Color

data class Order(
    val order_id: String,
    val order_no: String,
    val status: String,
    val statusColor: Color,
    val productName: String,
    val productSubtitle: String,
    val price: String,
    val totalPrice: String,
    val quantity: Int,
    val imageUrl: String,
    val buttons: List<OrderButton>
)
