/*
 * Shares an activity to WeChat through ShareCoordinator, using the item's id and cover URL, and
 * shows a failure toast carrying the returned reason.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.share.shareCoverUrl
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.wechat.WeChatAuth

suspend fun shareActivityToWeChat(context: Context, item: ActivityItem) {
    val result = ShareCoordinator.shareActivity(
        context,
        item.activity_id,
        1,
        item.shareCoverUrl()
    )
    // Any result other than Failed ends here without feedback.
    if (result is WeChatAuth.StartResult.Failed) {
        CustomToast.failure(context, result.reason)
    }
}
