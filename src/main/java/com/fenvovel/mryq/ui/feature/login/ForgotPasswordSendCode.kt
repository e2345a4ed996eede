/*
 * Requests a password-reset code for the phone in the shared state, holding isLoading true during
 * the call. On success it sets a 60-second countdown and marks the code as sent, which drives the
 * label above; on error it toasts the exception message.
 */
package com.fenvovel.mryq.ui.feature.login

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.api.login.LoginApiService
import com.fenvovel.mryq.api.login.PasswordResetCodeRequest
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun sendForgotPasswordCode(
    context: Context,
    isLoading: MutableState<Boolean>,
    loginApiService: LoginApiService,
    phone: MutableState<String>,
    countdown: MutableState<Int>,
    hasSentCode: MutableState<Boolean>,
) {
    isLoading.value = true
    val result = safeApiCall {
        loginApiService.sendPasswordResetCode(
            PasswordResetCodeRequest(phone.value),
        )
    }

    when (result) {
        is NetworkResult.Success -> {
            CustomToast.success(context, "验证码已发送")
            // The value 60 switches the label to its seconds form; nothing here decrements it.
            countdown.value = 60
            hasSentCode.value = true
        }
        is NetworkResult.Error -> {
            CustomToast.failure(context, "发送验证码失败: ${result.exception.message}")
        }
    }
    // Runs after both branches, so loading clears on success and on error alike.
    isLoading.value = false
}
