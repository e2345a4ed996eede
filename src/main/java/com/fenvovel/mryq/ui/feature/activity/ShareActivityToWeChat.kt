package com.fenvovel.mryq.ui.feature.activity

import android.content.Context

import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.share.shareCoverUrl
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.wechat.WeChatAuth

internal suspend fun shareActivityToWeChatFriend(context: Context, activity: ActivityItem) {
    val result = ShareCoordinator.shareActivity(
        context = context,
        activityId = activity.activity_id,
        wxScene = 0,
        fallbackThumbUrl = shareCoverUrl(activity),
    )
    // Only a Failed result shows a toast with its reason; any other result returns silently.
    if (result is WeChatAuth.StartResult.Failed) {
        CustomToast.failure(context, result.reason)
    }
}
