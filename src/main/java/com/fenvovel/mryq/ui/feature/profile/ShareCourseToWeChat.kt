/*
 * Starts a WeChat share for a course and shows a failure toast with the coordinator's reason. Any
 * other result is ignored without a message.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context

import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.share.shareCoverUrl
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.wechat.WeChatAuth

/**
 * 分享课程到微信 —— 走 [ShareCoordinator]，失败时单独提示。
 */
suspend fun shareCourseToWeChat(context: Context, courseId: String, course: InterestCourseItem?) {
    // When course is null, the cover argument is null and the share still goes ahead.
    when (val result = ShareCoordinator.shareCourse(context, courseId, 1, course?.shareCoverUrl())) {
        is WeChatAuth.StartResult.Failed -> CustomToast.failure(context, result.reason)
        else -> Unit
    }
}
