/*
 * Draws the WeChat friend entry with the caller's label and the WeChat icon. A tap runs the share
 * callback and then requests dismissal.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenvovel.mryq.R

/**
 * “分享给微信好友”渠道 item（单项）。
 * - 点击后先执行 [onShareToWechatFriend]，再 dismiss。
 */
private class ShareWechatFriendItem(
    private val label: String,
    private val onShareToWechatFriend: () -> Unit,
    private val onDismissRequest: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        scope.run {
        val icon = R.drawable.fx_wx
        // Remembered against both callbacks, so the chip keeps one handler until either callback
        // changes.
        val onClick = remember(onShareToWechatFriend, onDismissRequest) {
            {
                onShareToWechatFriend()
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
