/*
 * Binds the current user to an upline by sending the invite code in a BindUplineRequest, then
 * either shows a success toast and resets the invite dialogs or shows the server's error message.
 * It only reads and writes the MutableState objects the caller passes in, and clears the bind
 * loading flag once the request has finished.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.invite.BindUplineRequest
import com.fenvovel.mryq.api.invite.InviteApiService
import com.fenvovel.mryq.api.invite.InviterInfoData
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.errorMessage
import com.fenvovel.mryq.network.safeApiCallUnit
import com.fenvovel.mryq.utils.CustomToast

/** 绑定上级：成功后提示并关闭整个邀请流程，失败时提示错误 */
internal class BindUplineCall(
    private val context: Context,
    private val inviteApi: InviteApiService,
    private val code: String,
    private val showEnterInviteDialog: MutableState<Boolean>,
    private val showConfirmJoinDialog: MutableState<Boolean>,
    private val inviteCodeInput: MutableState<String>,
    private val pendingInviter: MutableState<InviterInfoData?>,
    private val isInviteLookupLoading: MutableState<Boolean>,
    private val isBindUplineLoading: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // The result is matched only on Success and Error, and nothing is read from a success
        // payload.
        when (val r = safeApiCallUnit { inviteApi.bindUpline(BindUplineRequest(code)) }) {
            is NetworkResult.Success -> {
                CustomToast.success(context, "加入成功")
                // Every piece of invite dialog state, including both loading flags, goes to
                // dismissInviteFlow, so the flow is closed in one place.
                dismissInviteFlow(
                    showEnterInviteDialog,
                    showConfirmJoinDialog,
                    inviteCodeInput,
                    pendingInviter,
                    isInviteLookupLoading,
                    isBindUplineLoading,
                )
            }
            is NetworkResult.Error -> {
                CustomToast.failure(context, r.errorMessage())
            }
        }
        // This runs after both branches, so the spinner clears on success and on failure. On
        // failure no dialog flag changes, so the user can retry.
        isBindUplineLoading.value = false
    }
}
