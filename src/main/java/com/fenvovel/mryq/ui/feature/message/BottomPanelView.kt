/*
 * Draws the area under the chat input bar in one of three forms, chosen by the BottomPanel value:
 * nothing, a fixed emoji grid, or two actions for picking an image or a video. The composable
 * keeps no state of its own. Each tap is passed to the caller's callback (onAddEmoji with the
 * tapped emoji, or onPickImage / onPickVideo), and the caller decides what the input box or
 * pickers do with it. Both panels use the same light grey background, so switching between them
 * keeps the look of the bar.
 */
package com.fenvovel.mryq.ui.feature.message

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 24 emojis, split into rows of 8 below, make 3 full rows. If the count stops being a multiple of
 * 8, the last row is shorter and SpaceBetween spreads its few items across the full width.
 */
private val PanelEmojis = listOf(
    "😀", "😁", "😂", "😊", "😍", "😘", "😎", "🤔",
    "😢", "😭", "😡", "👍", "👏", "🙏", "🌹", "❤️",
    "🎉", "☕", "🍵", "🌞", "⛰️", "🚶", "💪", "👌"
)

/**
 * 输入栏下方的面板：Emoji 面板点选追加到输入框，Add 面板选图片 / 视频。None 时不绘制。
 */
@Composable
internal fun BottomPanelView(
    showPanel: BottomPanel,
    onAddEmoji: (String) -> Unit,
    onPickImage: () -> Unit,
    onPickVideo: () -> Unit
) {
    // None emits no layout at all, so the panel takes no height and the input bar sits at the
    // bottom.
    when (showPanel) {
        BottomPanel.None -> Unit
        BottomPanel.Emoji -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFF7F7F7))
                .padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            // chunked(8) fixes the column count. Each Row gets the full width and SpaceBetween, so
            // the gaps between emojis grow or shrink with the screen width while the emoji size
            // stays at 24sp.
            PanelEmojis.chunked(8).forEach { row ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // The click target is the emoji text plus its 6dp padding, because clickable
                    // comes before padding in the modifier chain.
                    row.forEach { emoji ->
                        Text(
                            text = emoji,
                            fontSize = 24.sp,
                            modifier = Modifier
                                .clickable { onAddEmoji(emoji) }
                                .padding(6.dp)
                        )
                    }
                }
            }
        }
        // The two actions sit 24dp apart from the left edge, not spread over the width.
        BottomPanel.Add -> Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFF7F7F7))
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            PanelAction("图片", "🖼", onPickImage)
            PanelAction("视频", "🎬", onPickVideo)
        }
    }
}

/**
 * A 56dp rounded white tile showing the icon text, with a small grey label under it. The whole
 * column, tile and label together, is the click target.
 */
@Composable
private fun PanelAction(label: String, icon: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            Text(text = icon, fontSize = 24.sp)
        }
        Text(text = label, fontSize = 12.sp, color = Color(0xFF666666), modifier = Modifier.padding(top = 6.dp))
    }
}
