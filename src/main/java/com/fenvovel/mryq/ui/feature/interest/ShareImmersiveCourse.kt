/*
 * Starts a course share through ShareCoordinator, passing the current course's cover as the
 * fallback thumbnail, and shows a failure toast with the reason when the start result is Failed.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.content.Context
import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.share.shareCoverUrl
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.wechat.WeChatAuth

@Suppress("UNUSED")
internal suspend fun shareImmersiveCourse(context: Context, courseId: String, currentCourse: InterestCourseItem?) {
        // This is null when no current course is given, and the share call still runs.
        val imageUrl = currentCourse?.let { shareCoverUrl(it) }
        val result = ShareCoordinator.shareCourse(
            context = context,
            courseId = courseId,
            wxScene = 1,
            fallbackThumbUrl = imageUrl,
        )
        // Any result other than Failed shows nothing.
        if (result is WeChatAuth.StartResult.Failed) {
            CustomToast.failure(context, result.reason)
        }
    }
