/*
 * Shows a product's cover as a square, white, full-width box, with the image cropped to fill it
 * when an address exists. The class holds a product that may be null and is called like a
 * composable from a lazy list item.
 */
package com.talsatec.silverhair.ui.feature.mall

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.fenvovel.mryq.model.ProductItem

class ProductCoverItem(private val product: ProductItem?) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Prefers coverUrl and falls back to cover; a null product gives null here, so only the
        // empty white box is drawn.
        val coverUrl = product?.coverUrl ?: product?.cover
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .background(Color.White),
            contentAlignment = Alignment.TopStart
        ) {
            // Null, empty or whitespace-only addresses skip the image, leaving the white square as
            // a placeholder; aspectRatio(1f) keeps height equal to width, e.g. 360dp by 360dp.
            if (!coverUrl.isNullOrBlank()) {
                AsyncImage(
                    model = coverUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}
