/*
 * Draws the moments entry with the caller's label and its own icon. A tap shares to moments and
 * then requests dismissal, in that order.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenvovel.mryq.R

/**
 * “分享到朋友圈”渠道 item（单项）。
 */
private class ShareWechatMomentsItem(
    private val label: String,
    private val onShareToWechatMoments: () -> Unit,
    private val onDismissRequest: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        scope.run {
        val icon = R.drawable.pyq
        // The lambda is rebuilt only when either callback changes, which keeps the chip's onClick
        // stable across recompositions.
        val onClick = remember(onShareToWechatMoments, onDismissRequest) {
            {
                onShareToWechatMoments()
                onDismissRequest()
            }
        }
        ShareChannelItem(
            label = label,
            onClick = onClick,
            iconRes = icon,
        )
        }
    }
}
