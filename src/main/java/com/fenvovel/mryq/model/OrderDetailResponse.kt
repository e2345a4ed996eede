/*
 * Pairs an order's summary with its line items; either may be null.
 */
package com.fenvovel.mryq.model

data class OrderDetailResponse(
    val items: List<OrderItemDetail>?,
    val order: OrderListItem?
)
