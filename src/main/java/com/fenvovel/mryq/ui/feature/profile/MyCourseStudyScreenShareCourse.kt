/*
 * Shares a course through ShareCoordinator, passing the course's cover URL when a course is given,
 * and shows a failure toast only when the result is WeChatAuth.StartResult.Failed.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.share.shareCoverUrl
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.wechat.WeChatAuth

suspend fun myCourseStudyScreenShareCourse(
    context: Context,
    courseId: String,
    course: InterestCourseItem?
) {
    val result = ShareCoordinator.shareCourse(
        context,
        courseId,
        0,
        course?.shareCoverUrl()
    )
    if (result is WeChatAuth.StartResult.Failed) {
        CustomToast.failure(context, result.reason)
    }
}
