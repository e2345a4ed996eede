/*
 * Draws a white top bar, 48dp tall below the status bar inset, with a back arrow at the start, a
 * one-line bold title and optional actions at the end. The three parts share one Box and are
 * placed by alignment rather than side by side. As a result, a long title is cut with an ellipsis
 * instead of pushing the icons aside.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.utils.stableStatusBarsPadding

/**
 * 通用顶部导航栏：左侧返回，标题居中，右侧可放操作。
 * Some callers name the back handler onBackClick; it defaults to onBack.
 */
@Composable
fun CommonNavBar(
    title: String,
    onBack: () -> Unit = {},
    modifier: Modifier = Modifier,
    rightContent: (@Composable RowScope.() -> Unit)? = null,
    onBackClick: () -> Unit = onBack,
) {
    // The white Surface sits outside the status-bar padding, so its colour also fills the strip
    // behind the status bar.
    Surface(color = Color.White, modifier = modifier.fillMaxWidth()) {
        // Status-bar padding comes before the height, so the bar is 48dp below the inset.
        Box(
            modifier = Modifier
                .stableStatusBarsPadding()
                .fillMaxWidth()
                .height(48.dp),
        ) {
            // Tapping calls onBackClick, which falls back to onBack. Both default to doing
            // nothing, so a bar built without either shows an arrow that has no effect.
            IconButton(
                onClick = onBackClick,
                modifier = Modifier.align(Alignment.CenterStart),
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    tint = Color(0xFF1A1A1A),
                )
            }
            // The title is centred on the whole bar, with room kept for the icons at both ends.
            Text(
                text = title,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 56.dp)
                    .widthIn(max = 280.dp),
                color = Color(0xFF1A1A1A),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The actions get a RowScope, so callers can use weight or alignment inside it. With
            // none passed, nothing is placed at the end.
            if (rightContent != null) {
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    content = rightContent,
                )
            }
        }
    }
}
