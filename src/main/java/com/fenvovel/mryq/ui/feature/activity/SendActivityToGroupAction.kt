/*
 * Sends an activity to a chosen group through PosterGroupShare and reports the result. On success
 * it shows a toast with the group name, closes the group picker and navigates to that group's
 * chat. On error it shows the exception message, or a fallback text when the message is null.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun sendActivityToGroupAction(
    group: PosterShareGroup,
    currentActivity: ActivityItem,
    context: Context,
    onNavigate: (String) -> Unit,
    showActivityGroupPicker: MutableState<Boolean>,
    isSendingActivityToGroup: MutableState<Boolean>
) {
    when (
        val result = PosterGroupShare.sendActivityToGroup(
            group.groupId,
            currentActivity
        )
    ) {
        is NetworkResult.Success -> {
            CustomToast.success(context, "已发送到${group.name}")
            showActivityGroupPicker.value = false
            onNavigate(Routes.groupChat(group.groupId))
        }
        is NetworkResult.Error -> {
            CustomToast.failure(
                context,
                result.exception.message ?: "发送失败，请稍后重试"
            )
        }
    }
    // This runs after either branch, so the sending flag is cleared on success and on error alike.
    isSendingActivityToGroup.value = false
}
