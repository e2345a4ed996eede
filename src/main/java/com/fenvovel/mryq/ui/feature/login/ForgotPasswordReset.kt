/*
 * Submits a password reset built from the phone, the SMS code and both password entries. It
 * reports the outcome with a toast and signals success through isResetSuccessState. isLoadingState
 * stays raised for the whole call.
 */
package com.fenvovel.mryq.ui.feature.login

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.login.LoginApiService
import com.fenvovel.mryq.api.login.PasswordResetRequest
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun resetPasswordAndReport(
    context: Context,
    isLoadingState: MutableState<Boolean>,
    loginApiService: LoginApiService,
    phoneState: MutableState<String>,
    codeState: MutableState<String>,
    newPasswordState: MutableState<String>,
    confirmPasswordState: MutableState<String>,
    isResetSuccessState: MutableState<Boolean>
) {
    isLoadingState.value = true

    val resetRequest = PasswordResetRequest(
        phoneState.value,
        codeState.value,
        newPasswordState.value,
        confirmPasswordState.value
    )

    // The result is matched as either Success or Error, and the error toast includes the
    // exception's message.
    when (val result = safeApiCall {
        loginApiService.resetPassword(resetRequest)
    }) {
        is NetworkResult.Success -> {
            CustomToast.success(context, "密码重置成功")
            isResetSuccessState.value = true
        }
        is NetworkResult.Error -> {
            CustomToast.failure(
                context,
                "重置密码失败: ${result.exception.message}"
            )
        }
    }

    // Runs after either branch, so the loading flag is cleared on success and on error alike.
    isLoadingState.value = false
}
