/*
 * Holds an order detail and, when invoked inside a lazy item, passes its orderInfo to
 * OrderInfoSection.
 */
package com.talsatec.silverhair.ui.feature.mall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class OrderDetailInfoItem(private val order: OrderDetail) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        OrderInfoSection(orderInfo = order.orderInfo)
    }
}
