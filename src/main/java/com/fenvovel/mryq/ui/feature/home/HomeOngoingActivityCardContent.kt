/*
 * Lays out the body of an ongoing-activity card inside the caller's column: a title, a time row, a
 * location row, and a small peach date badge. The time row can carry an optional countdown after
 * the time. Spacer heights of 8, 6 and 8 dp set the rhythm that matches the other home feed card
 * bodies.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.HomeOngoingActivityCardContent(data: HomeOngoingActivityData) {
    Text(
        text = data.title,
        color = HomeFeedTitle,
        fontSize = HomeFeedCardTitleSize,
        fontWeight = FontWeight.Bold,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
    Spacer(modifier = Modifier.height(8.dp))
    // A countdown is appended only when it is non-null and not blank. For example, time "T" with
    // countdown "C" gives "T (C)", while a null or whitespace-only countdown leaves just "T", so
    // no empty parentheses appear.
    val timeLabel =
        data.countdownLabel?.takeIf { countdown -> countdown.isNotBlank() }?.let { countdown ->
            "${data.timeLabel} ($countdown)"
        } ?: data.timeLabel
    HomeFeedMetaRow({ Icon(Icons.Outlined.DateRange, contentDescription = null) }, timeLabel)
    Spacer(modifier = Modifier.height(6.dp))
    HomeFeedMetaRow({ Icon(Icons.Outlined.LocationOn, contentDescription = null) }, data.locationLabel)
    Spacer(modifier = Modifier.height(8.dp))
    // Modifier order matters here: clip runs before background so the peach fill follows the 12 dp
    // rounded corners, and padding runs after background so the fill extends around the text as a
    // pill.
    Text(
        text = data.dateBadgeLabel,
        modifier =
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(HomeFeedPeachBg)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = HomeFeedPeachText,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}
