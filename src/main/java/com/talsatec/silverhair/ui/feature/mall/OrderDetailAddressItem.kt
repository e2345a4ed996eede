/*
 * Wraps one order detail so a lazy list item can render its address through AddressSection.
 */
package com.talsatec.silverhair.ui.feature.mall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class OrderDetailAddressItem(private val order: OrderDetail) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        AddressSection(address = order.address)
    }
}
