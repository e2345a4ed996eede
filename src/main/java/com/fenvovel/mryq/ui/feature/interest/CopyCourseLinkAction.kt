/*
 * Copies a course's link through ShareCoordinator and reports the outcome in a toast: an info
 * message on success, or the Failed result's own reason on failure.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.content.Context
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.utils.CustomToast

internal class CopyCourseLinkAction(private val context: Context, private val courseId: String) {

    suspend operator fun invoke() {
        when (val result = ShareCoordinator.copyCourseLink(context, courseId)) {
            is ShareCoordinator.CopyLinkResult.Success -> {
                // The message is fixed text, not taken from the result.
                CustomToast.info(context, "链接已复制，可发送给朋友")
            }

            is ShareCoordinator.CopyLinkResult.Failed -> {
                CustomToast.failure(context, result.reason)
            }
        }
    }

}
