/*
 * Lays out the body of a recommended-activity card inside a column the caller already owns: a bold
 * title, then a start-time row and a location row, each with an outlined icon. Shared title
 * styling and the meta-row helper keep it matching the other home feed cards.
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
fun ColumnScope.HomeActivityRecommendFeaturedCardContent(activity: HomeRecommendedActivityItem) {
    // The title is limited to two lines with an ellipsis, so a long title cannot push the meta
    // rows down and change the card height.
    Text(
        text = activity.displayTitle(),
        color = HomeFeedTitle,
        fontSize = HomeFeedCardTitleSize,
        fontWeight = FontWeight.Bold,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
    Spacer(modifier = Modifier.height(8.dp))
    // The icons pass a null content description and act as decoration, so the label text alone
    // carries the meaning for accessibility.
    HomeFeedMetaRow({ Icon(Icons.Outlined.DateRange, contentDescription = null) }, activity.startTimeLabel)
    Spacer(modifier = Modifier.height(6.dp))
    HomeFeedMetaRow({ Icon(Icons.Outlined.LocationOn, contentDescription = null) }, activity.locationLabel)
}
