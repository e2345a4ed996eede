/*
 * Cancels the user's registration for an activity. The repository call runs on the IO dispatcher,
 * and a busy flag stays raised while it runs. On success it shows a toast, closes the exit dialog
 * and notifies the caller. On error it shows the exception message, or a fallback text if there is
 * none.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cancelFavoriteRegistration(
    context: Context,
    onRegistrationCancelled: () -> Unit,
    isCancellingRegistration: MutableState<Boolean>,
    repository: ActivityRemoteRepository,
    activityId: String,
    showExitDialog: MutableState<Boolean>
) {
    isCancellingRegistration.value = true
    // Only the network call leaves the caller's dispatcher, so the toasts and state writes below
    // run back on the calling context.
    when (val result = withContext(Dispatchers.IO) { repository.cancelActivityRegistration(activityId) }) {
        is NetworkResult.Success -> {
            CustomToast.success(context, "退出成功")
            showExitDialog.value = false
            onRegistrationCancelled()
        }
        is NetworkResult.Error -> CustomToast.failure(context, result.exception.message ?: "退出失败")
    }
    isCancellingRegistration.value = false
}
