/*
 * Looks up the inviter for a typed invite code and moves the invite flow from the code-entry
 * dialog to the join-confirmation dialog. The inviter found is kept in pendingInviter for that
 * next step, and the lookup loading flag is cleared however the request ends.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.invite.InviteApiService
import com.fenvovel.mryq.api.invite.InviterInfoData
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.errorMessage
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast

/** 按邀请码查询邀请人；成功后关闭输入框并打开确认加入对话框 */
internal class InviteCodeLookup(
    private val context: Context,
    private val inviteApi: InviteApiService,
    private val code: String,
    private val pendingInviter: MutableState<InviterInfoData?>,
    private val showEnterInviteDialog: MutableState<Boolean>,
    private val showConfirmJoinDialog: MutableState<Boolean>,
    private val isInviteLookupLoading: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        when (val r = safeApiCall { inviteApi.getInviterByInviteCode(code) }) {
            is NetworkResult.Success -> {
                // The inviter is set before the dialogs switch, so the confirmation dialog has its
                // data when it opens.
                pendingInviter.value = r.data
                showEnterInviteDialog.value = false
                showConfirmJoinDialog.value = true
            }
            is NetworkResult.Error -> {
                // On error the dialog flags and pendingInviter are left unchanged.
                CustomToast.failure(context, r.errorMessage())
            }
        }
        isInviteLookupLoading.value = false
    }
}
