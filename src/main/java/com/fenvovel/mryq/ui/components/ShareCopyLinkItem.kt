/*
 * Draws the copy-link entry with the link icon and the given label. A tap copies the link first
 * and then requests dismissal, with the click lambda remembered against both callbacks.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.R

/**
 * “复制链接”渠道 item（单项）。
 *
 * 文案由 `copyLinkLabel` 传入。
 */
private class ShareCopyLinkItem(
    private val copyLinkLabel: String,
    private val onCopyLink: () -> Unit,
    private val onDismissRequest: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        scope.run {
        val icon = R.drawable.link
        val onClick = remember(onCopyLink, onDismissRequest) {
            {
                onCopyLink()
                onDismissRequest()
            }
        }
        ShareChannelItem(
            label = copyLinkLabel,
            onClick = onClick,
            iconRes = icon,
            iconSize = 56.dp,
            backgroundColor = Color.Transparent,
        )
        }
    }
}
