/*
 * Holds an order detail and, when invoked as a lazy item, hands its priceDetail to PriceSection.
 */
package com.talsatec.silverhair.ui.feature.mall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class OrderDetailPriceItem(private val order: OrderDetail) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PriceSection(priceDetail = order.priceDetail)
    }
}
