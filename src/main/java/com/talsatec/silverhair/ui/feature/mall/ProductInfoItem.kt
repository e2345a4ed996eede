/*
 * Shows a product's price, name and optional description, stacked in a padded white column inside
 * a full-width surface. The price is formatted to two decimals after a yuan sign. The name line is
 * always drawn, even when empty, and the description appears only when it has visible text. A null
 * product yields ¥0.00 and an empty title.
 */
package com.talsatec.silverhair.ui.feature.mall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.model.ProductItem

class ProductInfoItem(private val product: ProductItem?) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Surface(modifier = Modifier.fillMaxWidth(), color = Color.White) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The sale price wins over the original price; with neither, or with no product,
                // the text below falls back to 0.00.
                val priceValue = product?.price ?: product?.originalPrice
                // %.2f rounds to two places, e.g. 12.5 becomes 12.50 and 9.999 becomes 10.00;
                // format uses the default locale, so the decimal separator can differ.
                val price = priceValue?.let { "%.2f".format(it) } ?: "0.00"
                Text(
                    text = "¥$price",
                    color = Color(0xFFFF7E00),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
                val title = product?.name ?: ""
                Text(
                    text = title,
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    modifier = Modifier.padding(top = 10.dp)
                )
                // Trimming before the blank check drops whitespace-only descriptions instead of
                // drawing an empty padded line.
                val desc = product?.description?.trim().orEmpty()
                if (desc.isNotBlank()) {
                    Text(
                        text = desc,
                        color = Color(0xFF666666),
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 10.dp)
                    )
                }
            }
        }
    }
}
