/*
 * Renders an order's products as a lazy list item through ProductSection, and turns each reorder
 * request into a navigateToReorder call.
 */
package com.talsatec.silverhair.ui.feature.mall

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenvovel.mryq.model.OrderListItem

class OrderDetailProductsItem(
    private val order: OrderDetail,
    private val context: Context,
    private val orderData: OrderListItem,
    private val onNavigate: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ProductSection(
            products = order.products,
            onReorder = { productId ->
                navigateToReorder(
                    context = context,
                    productId = productId,
                    businessType = orderData.business_type,
                    onNavigate = onNavigate
                )
            }
        )
    }
}
