/*
 * Provides three stateless footers for paged lists. All share grey 13sp text, a full-width row and
 * 12dp vertical padding, so swapping one for another keeps roughly the same height. Only the error
 * footer takes input, and it hands the retry back to the caller.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared grey for the footer text and the spinner.
 */
private val FooterTextColor = Color(0xFF999999)

/** List footer shown while the next page loads. */
@Composable
internal fun ListLoadingFooter() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A small spinner with a thin stroke keeps the row about as tall as the text-only footers.
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = FooterTextColor)
        Spacer(Modifier.width(8.dp))
        Text("加载中...", color = FooterTextColor, fontSize = 13.sp)
    }
}

/** List footer after a failed page load; tapping it retries. */
@Composable
internal fun ListErrorFooter(message: String, onRetry: () -> Unit) {
    // clickable comes before padding, so the padded area is part of the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onRetry)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The caller's message is followed by a full-width comma and the retry prompt. For example
        // "网络错误" becomes "网络错误，点击重试".
        Text("$message，点击重试", color = FooterTextColor, fontSize = 13.sp)
    }
}

/** List footer hinting that more items load on scrolling further. */
@Composable
internal fun ListEndHint() {
    // This footer has no spinner and no click handling. Its single text is centered horizontally.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        Text("上拉加载更多", color = FooterTextColor, fontSize = 13.sp)
    }
}
