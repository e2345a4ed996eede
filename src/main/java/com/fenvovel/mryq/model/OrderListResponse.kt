/*
 * Wraps order rows; the list itself may be null, not only empty.
 */
package com.fenvovel.mryq.model

data class OrderListResponse(
    val list: List<OrderListItem>?
)
