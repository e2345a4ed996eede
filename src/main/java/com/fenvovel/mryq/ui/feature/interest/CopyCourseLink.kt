/*
 * Copies the course's link through the share coordinator and reports the outcome as a toast.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.content.Context
import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.utils.CustomToast

suspend fun copyCourseLink(context: Context, current: InterestCourseItem) {
    // Success shows a fixed info message, and failure shows the reason carried by the result.
    when (val result = ShareCoordinator.copyCourseLink(context, current.course_id)) {
        is ShareCoordinator.CopyLinkResult.Success ->
            CustomToast.info(context, "链接已复制，可发送给朋友")
        is ShareCoordinator.CopyLinkResult.Failed ->
            CustomToast.failure(context, result.reason)
    }
}
