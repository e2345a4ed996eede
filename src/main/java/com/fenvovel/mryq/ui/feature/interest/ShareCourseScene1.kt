/*
 * Starts sharing a course to WeChat scene 1 through the share coordinator, using the course's
 * share cover URL as the fallback thumbnail. A failed start shows its reason in a toast, and any
 * other result is ignored.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.content.Context
import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.share.shareCoverUrl
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.wechat.WeChatAuth

suspend fun shareCourseScene1(context: Context, current: InterestCourseItem) {
    when (
        val result =
            ShareCoordinator.shareCourse(
                context = context,
                courseId = current.course_id,
                wxScene = 1,
                fallbackThumbUrl = current.shareCoverUrl(),
            )
    ) {
        is WeChatAuth.StartResult.Failed -> CustomToast.failure(context, result.reason)
        else -> {}
    }
}
