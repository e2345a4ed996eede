/*
 * Sends an activity to a chat group through PosterGroupShare and turns the network result into
 * user feedback. On success the group picker closes and the user is taken to that group's chat; on
 * error a toast shows the exception message or a default text.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun sendActivityToGroup(
    group: PosterShareGroup,
    item: ActivityItem,
    context: Context,
    onNavigate: (String) -> Unit,
    showActivityGroupPicker: MutableState<Boolean>,
    isSendingActivityToGroup: MutableState<Boolean>
) {
    when (val result = PosterGroupShare.sendActivityToGroup(group.groupId, item)) {
        is NetworkResult.Success -> ctx_activityToast(context, group, showActivityGroupPicker, onNavigate, true, "")
        is NetworkResult.Error -> ctx_activityToast(context, group, showActivityGroupPicker, onNavigate, false, result.exception.message)
    }
    // Cleared after either branch, so the caller can set it before launching this suspend call and
    // rely on it being reset.
    isSendingActivityToGroup.value = false
}

private fun ctx_activityToast(
    context: Context,
    group: PosterShareGroup,
    showActivityGroupPicker: MutableState<Boolean>,
    onNavigate: (String) -> Unit,
    success: Boolean,
    message: String?
) {
    if (success) {
        CustomToast.success(context, "已发送到${group.name}")
        showActivityGroupPicker.value = false
        onNavigate(Routes.groupChat(group.groupId))
        // The early return keeps the failure toast below from also showing.
        return
    }
    CustomToast.failure(context, message ?: "发送失败，请稍后重试")
}
