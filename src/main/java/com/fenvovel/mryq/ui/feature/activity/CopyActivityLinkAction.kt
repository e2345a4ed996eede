/*
 * Copies the activity's link through ShareCoordinator and reports the outcome as a toast, either a
 * fixed info message on success or the failure reason from the coordinator.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun copyActivityLinkAction(
    context: Context,
    currentActivity: ActivityItem
) {
    // The when has no else branch, so it covers only these two result types.
    when (val result = ShareCoordinator.copyActivityLink(context, currentActivity.activity_id)) {
        is ShareCoordinator.CopyLinkResult.Success ->
            CustomToast.info(context, "链接已复制，可发送给朋友")
        is ShareCoordinator.CopyLinkResult.Failed ->
            CustomToast.failure(context, result.reason)
    }
}
