/*
 * Renders one order of a lazy list by index, turning item clicks into handleOrderDetail calls that
 * carry the clicked id and that order's status.
 */
package com.talsatec.silverhair.ui.feature.mall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class MyOrderItemContent(
    private val ordersList: List<Order>,
    private val handleOrderDetail: (String, String) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // 配合item{},转换成@Composable的Lambda到底层格式
        val order = ordersList[index]

        // Keyed on callback, list and index so the lambda is rebuilt when any of them changes;
        // status comes from ordersList[index], not from the id OrderItem passes.
        val onClick = remember(handleOrderDetail, ordersList, index) {
            { orderId: String ->
                // open the order detail with the clicked order's status
                handleOrderDetail.invoke(orderId, ordersList[index].status)
            }
        }

        OrderItem(order, onClick)
    }
}
