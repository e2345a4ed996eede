/*
 * Renders one row of a place search list: `invoke` reads the item at index `i` from the list given
 * at construction and derives a trimmed title, address and distance label. It lays these out in a
 * clickable column followed by a divider. The `scope` argument is accepted but not used, and
 * tapping anywhere in the column passes the whole item to `onTipClick`.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ActivityPlaceSearchScreenItemContent(
    private val items: List<SearchTipItem>,
    private val query: String,
    private val onTipClick: (SearchTipItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws IndexOutOfBoundsException unless `i` is in `0 until items.size`, so the caller's
        // item count must come from this same list.
        val item = items[i]
        val tip = item.tip
        // A null, empty or whitespace-only name becomes the fixed fallback label, for example `"
        // "` to `""` to the label; the highlight check below then tests that label against the
        // query.
        val title = tip.name?.trim().orEmpty().ifBlank { "未知地点" }
        val address = tip.address?.trim().orEmpty()
        // When `formatSearchDistanceLabel` returns null, `orEmpty` turns it into `""`, so the
        // spacer and distance text in the row are skipped.
        val dist = formatSearchDistanceLabel(item.distanceMeters).orEmpty()
        // Titles containing the search query are highlighted
        val hit = query.isNotBlank() && title.contains(query, ignoreCase = true)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onTipClick(item) }
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = if (hit) pickerOrange else Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = if (hit) FontWeight.Medium else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (dist.isNotBlank()) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = dist,
                        color = pickerHintGray,
                        fontSize = 12.sp,
                        maxLines = 1
                    )
                }
            }
            if (address.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = address,
                    color = pickerHintGray,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The divider is emitted after the column, outside its clickable and padded area.
        HorizontalDivider(thickness = 0.5.dp, color = pickerDivider)
    }

}
