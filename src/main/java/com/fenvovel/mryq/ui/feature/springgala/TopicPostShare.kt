/*
 * Shares a topic post through ShareCoordinator, using a cover URL derived from the detail when one
 * is given.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context
import com.fenvovel.mryq.api.content.TopicDetail
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.share.shareCoverUrl
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.wechat.WeChatAuth

/** 话题帖分享，失败时提示原因 */
internal suspend fun shareTopicPost(
    context: Context,
    topicId: String,
    topicDetail: TopicDetail?
) {
    // A null detail gives a null cover URL instead of skipping the share.
    val coverUrl = topicDetail?.let(::shareCoverUrl)
    // Only a Failed result gives feedback, a toast with its reason. Every other StartResult is
    // ignored here.
    when (val result = ShareCoordinator.shareTopic(context, topicId, 1, coverUrl)) {
        is WeChatAuth.StartResult.Failed -> CustomToast.failure(context, result.reason)
        else -> Unit
    }
}
