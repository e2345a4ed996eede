/*
 * Turns recommended products into display models with formatted price and sales text. It then
 * shows the recommendation section only for a non-empty list, passing the navigation callback
 * through unchanged.
 */
package com.talsatec.silverhair.ui.feature.mall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenvovel.mryq.model.ProductItem

class RecommendedProductsItem(
    private val recommended: List<ProductItem>,
    private val onNavigate: (String) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val items = recommended.map {
            // Each field falls back in order, e.g. a null price with originalPrice 19.9 gives
            // 19.90, and missing counts read 已售 0.
            RecommendedProduct(
                id = it.id,
                name = it.name,
                price = "%.2f".format(it.price ?: it.originalPrice ?: 0.0),
                sales = "已售 " + (it.salesCount ?: it.sales ?: 0),
                description = it.description ?: "",
                imageUrl = it.coverUrl ?: it.cover ?: ""
            )
        }
        if (items.isNotEmpty()) {
            RecommendedProductsSection(products = items, onNavigate = onNavigate)
        }
    }
}
