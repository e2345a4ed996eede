/*
 * Suspend wrapper that shares one activity through sharePosterActivityToWeChat and always passes 0
 * as the third argument.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context

import com.fenvovel.mryq.model.ActivityItem

internal class ShareActivityToWeChatMode0(
    private val `$context`: Context,
    private val `$activity`: ActivityItem,
) {
    suspend fun invoke() {
        sharePosterActivityToWeChat(`$context`, `$activity`, 0)
    }
}
