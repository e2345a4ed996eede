/*
 * Draws a full-width header with a background image cropped to the header's size. The content is
 * stacked top-left in a column that sits below the status bar. An optional center slot covers the
 * whole header and is drawn after the content, so it sits on top.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.fenvovel.mryq.R

@Composable
fun CommonHeader(
    modifier: Modifier = Modifier,
    backgroundRes: Int = R.drawable.head_bg,
    // Other callers: backgroundImageRes for backgroundRes, and a center slot drawn in the middle.
    backgroundImageRes: Int = backgroundRes,
    center: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = {}
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFFFEFEFE)),
        contentAlignment = Alignment.TopStart
    ) {
        // matchParentSize keeps the image out of measurement, so the header's height comes only
        // from the content column. With empty content, the header is just as tall as the status
        // bar inset.
        Image(
            painter = painterResource(id = backgroundImageRes),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
        // The slot is composed only when given. It spans the full header, so its centering
        // includes the status bar area.
        if (center != null) {
            Box(modifier = Modifier.matchParentSize(), contentAlignment = Alignment.Center) { center() }
        }
    }
}
