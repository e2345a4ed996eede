/*
 * Draws the inside of an SMS code input: a hint while the code is empty, the field's own text
 * slot, and a trailing send button. The class is itself a composable function that takes the inner
 * text field, so it fits anywhere a decoration lambda of that shape is expected. All state lives
 * in MutableState holders passed in and shared with the caller. Reading them here makes the row
 * recompose when the countdown, loading flag or send history changes. The send itself is handed to
 * sendForgotPasswordCode.
 */
package com.fenvovel.mryq.ui.feature.login

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.api.login.LoginApiService
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps references to the caller's state holders, so values written elsewhere, for example by the
 * send call, appear here on the next recomposition.
 */
internal class ForgotPasswordCodePlaceholder(
    private val context: Context,
    private val loginApiService: LoginApiService,
    private val codeState: MutableState<String>,
    private val countdownState: MutableState<Int>,
    private val isLoadingState: MutableState<Boolean>,
    private val phoneState: MutableState<String>,
    private val hasSentCodeState: MutableState<Boolean>,
    private val orangeBrand: Color
) : @Composable (@Composable () -> Unit) -> Unit {

    @Composable
    override fun invoke(innerTextField: @Composable () -> Unit) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A weight of 1f gives the input area all the width left once the send button is
            // measured.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.CenterStart
            ) {
                // 当验证码输入框为空时显示占位文本
                if (codeState.value.isEmpty()) {
                    Text(
                        text = "请输入短信验证码",
                        color = Color(0xFFBBBBBB),
                        fontSize = 16.sp
                    )
                }
                // The text slot shares the Box with the hint, so the hint and the typed text
                // overlap at the start edge.
                innerTextField()
            }
            // 发送验证码按钮
            val onSendCodeClick = {
                // 仅在非倒计时状态下可点击
                if (countdownState.value == 0) {
                    val phone = phoneState.value
                    // A phone that is empty or only whitespace stops here with a warning, and no
                    // request is sent.
                    if (phone.isBlank()) {
                        CustomToast.warning(context, "请输入手机号")
                    } else {
                        // 使用协程发送验证码
                        CoroutineScope(Dispatchers.Main).launch {
                            // A new scope on the Main dispatcher is made for each click and is not
                            // bound to the composition's lifetime.
                            sendForgotPasswordCode(
                                context,
                                isLoadingState,
                                loginApiService,
                                phoneState,
                                countdownState,
                                hasSentCodeState
                            )
                        }
                    }
                }
            }

            TextButton(
                onClick = onSendCodeClick,
                enabled = countdownState.value == 0 && !isLoadingState.value,
                contentPadding = PaddingValues(0.dp)
            ) {
                Text(
                    // 根据状态显示不同文本
                    text = when {
                        // For example, a countdown of 42 shows "42s" in gray. At 0 the label
                        // depends on whether a code has already been sent.
                        countdownState.value > 0 -> "${countdownState.value}s"
                        !hasSentCodeState.value -> "发送"
                        else -> "重新发送"
                    },
                    color = if (countdownState.value > 0) Color.Gray else orangeBrand,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
