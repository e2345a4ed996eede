/*
 * Starts sharing a course to WeChat scene 0 through the share coordinator and offers the course's
 * share cover URL as a fallback thumbnail. Only a failed start is reported, as a toast with its
 * reason, and every other result is silent.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.content.Context
import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.share.shareCoverUrl
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.wechat.WeChatAuth

suspend fun shareCourseScene0(context: Context, current: InterestCourseItem) {
    when (
        val result =
            ShareCoordinator.shareCourse(
                context = context,
                courseId = current.course_id,
                wxScene = 0,
                fallbackThumbUrl = current.shareCoverUrl(),
            )
    ) {
        is WeChatAuth.StartResult.Failed -> CustomToast.failure(context, result.reason)
        else -> {}
    }
}
