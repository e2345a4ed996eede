/*
 * Starts a WeChat share of an activity through ShareCoordinator, passing the activity id and its
 * share cover URL, and shows a toast only when starting the share fails.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.share.shareCoverUrl
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.wechat.WeChatAuth

internal suspend fun shareActivityAction(
    context: Context,
    item: ActivityItem
) {
    val result = ShareCoordinator.shareActivity(
        context,
        item.activity_id,
        1,
        item.shareCoverUrl()
    )
    // Any result other than Failed is silent here, so success produces no toast.
    if (result is WeChatAuth.StartResult.Failed) {
        CustomToast.failure(context, result.reason)
    }
}
