/*
 * Shares a course through ShareCoordinator, passing the loaded course's cover URL or null, and
 * shows a toast with the reason only when the result is WeChatAuth.StartResult.Failed.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.content.Context
import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.share.shareCoverUrl
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.wechat.WeChatAuth

internal suspend fun shareCourseFromCourseScreen(
    context: Context,
    courseId: String,
    currentCourse: InterestCourseItem?
) {
    val coverUrl = currentCourse?.shareCoverUrl()
    val result = ShareCoordinator.shareCourse(context, courseId, 0, coverUrl)
    if (result is WeChatAuth.StartResult.Failed) {
        CustomToast.failure(context, result.reason)
    }
}
