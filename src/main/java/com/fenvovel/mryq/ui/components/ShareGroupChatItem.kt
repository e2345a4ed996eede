/*
 * Draws the group-chat entry with a fixed label and icon, and shows it even when no callback is
 * given. A tap calls the group-chat callback if there is one, and otherwise shows a toast. Neither
 * path requests dismissal, unlike the copy-link and WeChat entries.
 */
package com.fenvovel.mryq.ui.components

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenvovel.mryq.R
import com.fenvovel.mryq.utils.CustomToast

/**
 * “分享到群聊”渠道 item（单项）。
 *
 * - 传 null：依然展示入口，但点击后给出 Toast
 * - 传非 null：触发回调
 */
private class ShareGroupChatItem(
    private val onShareToGroupChat: (() -> Unit)?,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        scope.run {
        val icon = R.drawable.hb_q
        // Keyed on the nullable callback, so switching between null and a callback rebuilds the
        // handler.
        val onClick = remember(onShareToGroupChat, context) {
            {
                if (onShareToGroupChat != null) {
                    onShareToGroupChat()
                } else {
                    CustomToast.info(context, "敬请期待")
                }
            }
        }
        ShareChannelItem(
            label = "分享到群聊",
            onClick = onClick,
            iconRes = icon,
        )
        }
    }
}
