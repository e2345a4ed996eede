/*
 * Sends an activity invite link to WeChat as a webpage share, either to a chat or to Moments
 * depending on the scene constant. Both methods call WeChatShare.shareWebpage the same way and
 * show a toast with the reason only when the start result is Failed.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.wechat.WeChatAuth
import com.fenvovel.mryq.wechat.WeChatShare

/** 活动邀请链接分享到微信好友 / 朋友圈；失败时提示原因。 */
object ActivityShareUtils {
    suspend fun shareToWeChatFriend(
        context: Context,
        shareUrl: String,
        activityId: String,
        title: String,
        imageUrl: String,
        description: String,
    ) {
        // A blank imageUrl is passed as null rather than as an empty string.
        val result = WeChatShare.shareWebpage(context, shareUrl, title, description, WeChatShare.SCENE_SESSION, imageUrl.ifBlank { null })
        if (result is WeChatAuth.StartResult.Failed) CustomToast.failure(context, result.reason)
    }

    suspend fun shareToWeChatMoment(
        context: Context,
        shareUrl: String,
        title: String,
        description: String,
        imageUrl: String,
    ) {
        val result = WeChatShare.shareWebpage(context, shareUrl, title, description, WeChatShare.SCENE_TIMELINE, imageUrl.ifBlank { null })
        if (result is WeChatAuth.StartResult.Failed) CustomToast.failure(context, result.reason)
    }
}
