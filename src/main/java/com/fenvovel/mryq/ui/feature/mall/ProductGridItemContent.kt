/*
 * Shows one product in a lazy grid cell; a click passes the product's detail route, built from its
 * id, to onNavigate.
 */
package com.fenvovel.mryq.ui.feature.mall

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.fenvovel.mryq.ui.navigation.Routes

/**
 * 商品网格项内容（支持点击跳转详情页）
 */
@Composable
internal fun LazyGridItemScope.ProductGridItemContent(
    product: Product,
    onNavigate: (String) -> Unit
) {
    ProductItem(product) { onNavigate(Routes.mallProductDetail(product.id)) }
}
