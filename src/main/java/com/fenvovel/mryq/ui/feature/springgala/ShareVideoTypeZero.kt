/*
 * Shares a program's video with scene 0 and its cover URL, toasting the failure reason.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.share.shareCoverUrl
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.wechat.WeChatAuth

// 以 scene=0 分享视频，失败时提示原因
internal suspend fun shareVideoTypeZero(ctx: Context, p: ProgramItem) {
    val r = ShareCoordinator.shareVideo(ctx, p.id, 0, shareCoverUrl(p))
    // Only a Failed start result is reported; any other result returns silently.
    if (r is WeChatAuth.StartResult.Failed) {
        CustomToast.failure(ctx, r.reason)
    }
}
