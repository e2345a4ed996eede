/*
 * Renders an order's recommended products as a lazy list item, passing the caller's onNavigate
 * unchanged to RecommendedProductsSection.
 */
package com.talsatec.silverhair.ui.feature.mall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class OrderDetailRecommendedItem(
    private val order: OrderDetail,
    private val onNavigate: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        RecommendedProductsSection(
            products = order.recommendedProducts,
            onNavigate = onNavigate
        )
    }
}
