/*
 * Shares a video through ShareCoordinator, using the item's share cover when an item exists, and
 * shows a failure toast with its reason only when the WeChat start result is Failed.
 */
package com.fenvovel.mryq.ui.feature.video

import android.content.Context

import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.share.shareCoverUrl
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.wechat.WeChatAuth

internal suspend fun shareVideoFromScreen(
    context: Context,
    videoId: String,
    item: ProgramItem?,
) {
    val videoCover = item?.shareCoverUrl()
    val result = ShareCoordinator.shareVideo(context, videoId, 0, videoCover)
    if (result is WeChatAuth.StartResult.Failed) {
        CustomToast.failure(context, result.reason)
    }
}
