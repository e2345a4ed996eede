/*
 * Suspend wrapper that works like the mode-0 one but always passes 1 as the third argument to
 * sharePosterActivityToWeChat.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context

import com.fenvovel.mryq.model.ActivityItem

internal class ShareActivityToWeChatMode1(
    private val `$context`: Context,
    private val `$activity`: ActivityItem,
) {
    suspend fun invoke() {
        sharePosterActivityToWeChat(`$context`, `$activity`, 1)
    }
}
