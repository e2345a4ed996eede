package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.invite.InviterInfoData
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.errorMessage
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 关闭整个邀请流程：两个弹窗、输入的邀请码、查到的邀请人和两个加载标记都复位，
 * 下次点"填写邀请码"从空白开始。
 */
internal fun dismissInviteFlow(
    showEnterInviteDialog: MutableState<Boolean>,
    showConfirmJoinDialog: MutableState<Boolean>,
    inviteCodeInput: MutableState<String>,
    pendingInviter: MutableState<InviterInfoData?>,
    isInviteLookupLoading: MutableState<Boolean>,
    isBindUplineLoading: MutableState<Boolean>,
) {
    showEnterInviteDialog.value = false
    showConfirmJoinDialog.value = false
    inviteCodeInput.value = ""
    pendingInviter.value = null
    isInviteLookupLoading.value = false
    isBindUplineLoading.value = false
}

/**
 * 打开"我的邀请码"弹窗并请求 commission/invite-code：空码时保持弹窗并提示，出错时关闭弹窗。
 */
internal fun openMyInviteCodeDialog(
    scope: CoroutineScope,
    showMyInviteCodeDialog: MutableState<Boolean>,
    myInviteCode: MutableState<String>,
    isMyInviteCodeLoading: MutableState<Boolean>,
    context: Context,
    userApi: UserApiService,
) {
    showMyInviteCodeDialog.value = true
    // The old code is cleared first so a stale value is not shown while loading.
    myInviteCode.value = ""
    isMyInviteCodeLoading.value = true
    scope.launch {
        when (val result = safeApiCall { InviteCodeFetch(userApi)() }) {
            is NetworkResult.Success -> {
                myInviteCode.value = result.data?.invite_code?.trim().orEmpty()
                if (myInviteCode.value.isBlank()) {
                    CustomToast.warning(context, "暂无邀请码")
                }
            }
            is NetworkResult.Error -> {
                CustomToast.failure(context, result.errorMessage())
                showMyInviteCodeDialog.value = false
            }
        }
        isMyInviteCodeLoading.value = false
    }
}
