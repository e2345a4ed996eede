/*
 * Renders one search-result row: invoke looks up the entry at the given index, shows a one-line
 * title with an optional distance label beside it and an optional one-line address below, then
 * draws a thin divider. Tapping the row passes the whole entry, not just its tip, to the click
 * callback given at construction.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 搜索结果列表单项。 */
internal class SearchTipItemContent(
    private val items: List<SearchTipItem>,
    private val onTipClick: (SearchTipItem) -> Unit,
) {

    /**
     * index must lie within items, since items[index] throws otherwise, so the list's item count
     * should come from the same list.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        val tip = entry.tip
        val distanceText = formatSearchDistanceLabel(entry.distanceMeters)
        // Tip name and address may be null; treat them as empty text
        val titleText = (tip.name?.trim() ?: "").ifBlank { "未知地点" }
        val subtitle = tip.address?.trim() ?: ""
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onTipClick(entry) }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f lets the unweighted distance label be measured first, so a long title
                // is ellipsized instead of pushing the distance out.
                Text(
                    text = titleText,
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF333333),
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The spacer and the distance text are skipped together when the formatter returns
                // null or blank, so no 6dp gap is left behind.
                if (!distanceText.isNullOrBlank()) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = distanceText,
                        color = pickerHintGray,
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                }
            }
            if (subtitle.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = subtitle,
                    color = pickerHintGray,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // The divider comes after the Column, so it lies outside the clickable, padded area.
        HorizontalDivider(thickness = 0.5.dp, color = pickerDivider)
    }
}
