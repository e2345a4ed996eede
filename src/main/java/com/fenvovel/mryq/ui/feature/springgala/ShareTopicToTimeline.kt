package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context

import com.fenvovel.mryq.api.content.TopicDetail
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.share.shareCoverUrl
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.wechat.WeChatAuth

/**
 * Shares the topic for `topicId` to scene 1 and shows a failure toast
 * when the share could not be started.
 */
suspend fun shareTopicToTimeline(
    context: Context,
    topicId: String,
    topicDetail: TopicDetail?,
) {
    // A null topicDetail gives a null cover, and the share still goes ahead.
    val cover = topicDetail?.shareCoverUrl()
    val result = ShareCoordinator.shareTopic(context, topicId, 1, cover)
    // Only a Failed start result shows a toast; other results stay silent.
    if (result is WeChatAuth.StartResult.Failed) {
        CustomToast.failure(context, result.reason)
    }
}
