/*
 * Renders a screen where the user can enter an optional reason and cancel their account, with a
 * confirmation dialog placed between the red button and the network request. The button only opens
 * the dialog. Confirming runs submitCancellation, which first asks the server whether cancellation
 * is allowed and calls the cancel endpoint only if that check succeeds and passes. A successful
 * cancel logs the user out and shows a success toast. The isSubmitting flag is shared by the
 * button, the dialog and the submit routine, so all three show a busy state together while a
 * request is running.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.api.login.AccountCancellationRequest
import com.fenvovel.mryq.api.login.LoginApiService
import com.fenvovel.mryq.auth.AuthManager
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.network.safeApiCallUnit
import com.fenvovel.mryq.ui.components.BasicTextFieldDecorationBox
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.ConfirmDialog
import com.fenvovel.mryq.ui.components.ConfirmDialogIcon
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.launch

@Composable
fun AccountCancellationScreen(
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Wrapped in remember so the service is created once for this screen rather than on every
    // recomposition.
    val apiService = remember { NetworkManager.create(LoginApiService::class.java) }
    // Holds the raw text from the field, including surrounding whitespace; it is trimmed only when
    // the request is built.
    var reason by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }
    // Set only by the button's onClick, and cleared by dismissing the dialog or by a successful
    // cancel.
    var showConfirmDialog by remember { mutableStateOf(false) }

    // Runs two requests in sequence on the composition's scope: the eligibility check, then the
    // cancel call. Any failed or disallowed check ends the coroutine before the cancel call is
    // made.
    fun submitCancellation() {
        // Ignores the call while a request is running, because the dialog's confirm action can be
        // triggered again.
        if (isSubmitting) return
        scope.launch {
            isSubmitting = true
            try {
                // If the check returns neither Success nor Error, the when below does nothing and
                // execution moves on to the cancel call.
                val checkResult = safeApiCall {
                    apiService.checkAccountCancellation()
                }

                when (checkResult) {
                    is NetworkResult.Success -> {
                        val data = checkResult.data
                        if (!data.isAllowed()) {
                            // Blank entries are removed first. For example, blockers of ["A", " ",
                            // "B"] become ["A", "B"], which are joined into "A\nB".
                            val blockers = data.blockers.orEmpty()
                                .filter { it.isNotBlank() }
                            // The toast text is chosen in order of priority: listed blockers, then
                            // the server's message, then a fixed fallback text.
                            val message = when {
                                blockers.isNotEmpty() -> blockers.joinToString("\n")
                                !data.message.isNullOrBlank() -> data.message
                                else -> "当前暂不满足注销条件，请稍后再试"
                            }
                            CustomToast.failure(context, message)
                            // Returning from launch still runs the finally block, so isSubmitting
                            // is reset.
                            return@launch
                        }
                    }
                    is NetworkResult.Error -> {
                        CustomToast.failure(context, "检查失败，请稍后重试")
                        return@launch
                    }
                }

                // A blank reason is sent as null instead of an empty string. For example, "  "
                // becomes null and " moving " becomes "moving".
                val cancelResult = safeApiCallUnit {
                    apiService.cancelAccount(
                        AccountCancellationRequest(
                            reason = reason.trim().takeIf { it.isNotBlank() }
                        )
                    )
                }
                when (cancelResult) {
                    is NetworkResult.Success -> {
                        // The dialog is closed only on success; on an error it stays open, so the
                        // user can confirm again to retry.
                        showConfirmDialog = false
                        // Receives the application context rather than the screen's context.
                        AuthManager.logout(context.applicationContext, false)
                        CustomToast.success(context, "账号已注销")
                    }
                    is NetworkResult.Error -> {
                        CustomToast.failure(context, "注销失败，请稍后重试")
                    }
                }
            } finally {
                // Runs on early returns, exceptions and cancellation alike, so the button and
                // dialog never stay stuck in their busy state.
                isSubmitting = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
    ) {
        CommonNavBar(
            title = "注销账号",
            onBackClick = onBack
        )

        // weight(1f) gives this scrollable column all the height left under the nav bar.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 20.dp)
        ) {
            Text(
                text = "注销后，您的账号将无法登录，个人信息与相关数据将按隐私政策删除或匿名化处理。",
                color = Color(0xFF999999),
                fontSize = 14.sp,
                lineHeight = 22.sp
            )
            Text(
                text = "如存在未完成订单、钱包余额或进行中的活动，可能需要先处理后再注销。",
                modifier = Modifier.padding(top = 12.dp),
                color = Color(0xFF999999),
                fontSize = 14.sp,
                lineHeight = 22.sp
            )

            // 注销原因输入框
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .padding(top = 24.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The Box is 120dp tall and its padding of 24dp is applied after the height, so
                // this white surface is 96dp tall.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White
                ) {
                    // Multi-line input bound directly to reason. Each edit recomposes the screen.
                    BasicTextField(
                        value = reason,
                        onValueChange = { reason = it },
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp),
                        textStyle = TextStyle(
                            color = Color(0xFF333333),
                            fontSize = 15.sp,
                            lineHeight = 22.sp
                        ),
                        singleLine = false,
                        decorationBox = { innerTextField ->
                            BasicTextFieldDecorationBox(
                                reason.isEmpty(),
                                {},
                                innerTextField,
                                Modifier.fillMaxSize(),
                                Alignment.TopStart,
                                true
                            )
                        }
                    )
                }
            }

            // 确认注销按钮
            Button(
                onClick = {
                    if (!isSubmitting) showConfirmDialog = true
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 32.dp)
                    .height(48.dp),
                enabled = !isSubmitting,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFE53935)
                )
            ) {
                // The spinner replaces the label while either request is running. The button is
                // disabled at that time as well.
                if (isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(
                        text = "确认注销账号",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }

    // The dialog stays open during the request and uses isSubmitting to show its busy text and to
    // disable confirming.
    if (showConfirmDialog) {
        ConfirmDialog(
            title = "确认注销账号",
            message = "注销后账号将无法登录，个人信息与相关数据将被删除或匿名化，此操作不可恢复。确定要继续吗？",
            onDismiss = { showConfirmDialog = false },
            onConfirm = { submitCancellation() },
            confirmText = "确认注销",
            icon = ConfirmDialogIcon.Logout,
            isBusy = isSubmitting,
            busyText = "注销中...",
            isDestructive = true,
            confirmEnabled = !isSubmitting
        )
    }
}
