/*
 * Lays out the body of an uploaded-program card inside the caller's column: a title, an optional
 * category line, a listed-at hint line, and a green status badge. The category row appears only
 * when the category has visible text.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.HomeUploadedProgramCardContent(data: HomeUploadedProgramData) {
    Text(
        text = data.title,
        color = HomeFeedTitle,
        fontSize = HomeFeedCardTitleSize,
        fontWeight = FontWeight.Bold,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
    // The spacer sits inside the condition, so a blank category removes both the text and its 6 dp
    // gap instead of leaving empty space.
    if (data.category.isNotBlank()) {
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = data.category,
            color = HomeFeedBody,
            fontSize = 13.sp,
        )
    }
    Spacer(modifier = Modifier.height(6.dp))
    // The listed-at hint is capped to one ellipsized line in the smaller hint color, which keeps
    // the badge position stable.
    Text(
        text = data.listedAtLabel,
        color = HomeFeedHint,
        fontSize = 12.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    Spacer(modifier = Modifier.height(8.dp))
    HomeFeedStatusBadge(data.statusLabel, HomeFeedGreenBg, HomeFeedGreenText)
}
