/*
 * Lays out the body of a registered-activity card inside the caller's column: a title, a date-time
 * row, a location row, and a status badge. It follows the same title style and spacer rhythm as
 * the other home feed cards so they line up in the feed.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.HomeRegisteredActivityCardContent(data: HomeRegisteredActivityData) {
    Text(
        text = data.title,
        color = HomeFeedTitle,
        fontSize = HomeFeedCardTitleSize,
        fontWeight = FontWeight.Bold,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
    Spacer(modifier = Modifier.height(8.dp))
    // The date-time label is shown as given, with no countdown merging like the ongoing card does.
    HomeFeedMetaRow({ Icon(Icons.Outlined.DateRange, contentDescription = null) }, data.dateTimeLabel)
    Spacer(modifier = Modifier.height(6.dp))
    HomeFeedMetaRow({ Icon(Icons.Outlined.LocationOn, contentDescription = null) }, data.locationLabel)
    Spacer(modifier = Modifier.height(8.dp))
    // The status badge always uses the green background and text pair, whatever status label it
    // receives.
    HomeFeedStatusBadge(data.statusLabel, HomeFeedGreenBg, HomeFeedGreenText)
}
