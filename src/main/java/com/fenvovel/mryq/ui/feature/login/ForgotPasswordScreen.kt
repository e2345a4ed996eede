/*
 * Lets a user recover an account: request an SMS code for a phone number, then submit that code
 * with a new password typed twice, and on server success swap the form for a confirmation panel.
 * All input and progress state lives in remembered variables local to one composable. Two
 * coroutines launched from the composition-scoped scope call the login service, one to send the
 * code and one to reset the password, and each toggles its own busy flag. A LaunchedEffect keyed
 * on the countdown drives the resend timer. Nothing forces the code to be requested before
 * submitting, but the server reply decides whether the reset succeeds.
 */
package com.fenvovel.mryq.ui.feature.login

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.BuildConfig
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.login.LoginApiService
import com.fenvovel.mryq.api.login.PasswordResetCodeRequest
import com.fenvovel.mryq.api.login.PasswordResetRequest
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.ui.components.CommonHeader
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * The whole screen is one stateless-from-outside composable; onBack is its only exit and is
 * invoked both by the close icon in the header and by the finish button on the success panel.
 */
@Composable
fun ForgotPasswordScreen(onBack: () -> Unit) {
    // Needed only so the toasts below have a context to show on.
    val context = LocalContext.current
    // The inputs are kept as raw strings exactly as typed; nothing trims them, so spaces typed
    // into the phone or code fields are sent to the server too.
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // Set to true only after a 200 reset reply, and no code path sets it back, so once true the
    // form and its title stay hidden for as long as this screen remains composed.
    var isResetSuccess by remember { mutableStateOf(false) }
    // Guards the confirm button against double submission while the reset request is in flight; it
    // is cleared in finally whatever the outcome.
    var isSubmitting by remember { mutableStateOf(false) }
    // This scope is tied to the composition, so leaving the screen cancels any pending send-code
    // or reset request.
    val scope = rememberCoroutineScope()

    // 验证码相关状态
    var countdown by remember { mutableStateOf(0) }
    // True while the send-code request runs; it disables the send button and switches its label to
    // the sending text.
    var isLoading by remember { mutableStateOf(false) }

    // 倒计时逻辑
    LaunchedEffect(countdown) {
        // The effect restarts each time countdown changes, so its body runs once per value: at 60
        // it waits one second and writes 59, which relaunches it, and so on down to 0, where the
        // check fails and the chain stops after about 60 seconds. If the screen leaves composition
        // the delay is cancelled with it.
        if (countdown > 0) {
            kotlinx.coroutines.delay(1000)
            countdown--
        }
    }

    // Page background and the brand orange reused for the cursor, buttons and title underline.
    val backgroundColor = Color(0xffF6F6F6)
    val orangeBrand = Color(0xffFD6D03)

    // The same service instance serves both network calls below, the code request and the password
    // reset.
    val service = NetworkManager.create(LoginApiService::class.java)


    // The page is split vertically by weight, 0.42 for the header area and 0.58 for the content,
    // so both parts scale with screen height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor)
    ) {
        // ==================== 顶部区域 (42%) ====================
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(0.42f)
        ) {
            // The header content fills the weighted box, so the close icon, logo and title are
            // laid out over the whole top 42 percent.
            CommonHeader(modifier = Modifier.matchParentSize()) {
                // Children of this Box overlap: the close icon sits at top start, the logo is
                // centred, and the title is aligned to the bottom centre.
                Box(modifier = Modifier.fillMaxWidth()) {
                    // 返回按钮
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(16.dp)
                            .size(28.dp)
                            .clickable { onBack() },
                        tint = Color.Black
                    )

                    // Logo 区
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The logo width is 72 percent of the header width and scales to fit, so
                        // its height follows the aspect ratio of the drawable.
                        Image(
                            painter = painterResource(id = R.drawable.wenban_logo),
                            contentDescription = "问伴",
                            modifier = Modifier.fillMaxWidth(0.72f),
                            contentScale = ContentScale.Fit
                        )
                    }

                    // 成功页面不显示标题
                    if (!isResetSuccess) {
                        // 忘记密码标题
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                        ) {
                            // Title and underline are grouped so the 72dp bar centres under the
                            // text; the whole group is skipped once the reset succeeds.
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    text = "忘记密码",
                                    color = Color(0xff333333),
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Spacer(Modifier.height(12.dp))
                                // A short orange bar drawn as a filled 3dp-high box serves as the
                                // underline.
                                Box(
                                    modifier = Modifier
                                        .width(72.dp)
                                        .height(3.dp)
                                        .background(orangeBrand)
                                )
                            }
                        }
                    }
                }
            }
        }

        // ==================== 下方内容区域 (58%) ====================
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(0.58f)
                .padding(top = 40.dp)
                .padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // One branch or the other fills the lower area: the success panel after a 200 reset
            // reply, otherwise the input form.
            if (isResetSuccess) {
                // ==================== 重置成功界面 ====================
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 成功图标
                    Image(
                        painter = painterResource(id = R.drawable.success),
                        contentDescription = null,
                        modifier = Modifier.size(90.dp)
                    )

                    // Spacing between the success icon and the headline.
                    Spacer(Modifier.height(24.dp))

                    // 成功文字
                    Text(
                        text = "恭喜您已成功重置密码!",
                        color = Color(0xFF000000),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(Modifier.height(16.dp))

                    // 提示文字
                    Text(
                        text = "建议不要在多个网站平台使用同一密码，以确保账号安全。",
                        modifier = Modifier.padding(horizontal = 24.dp),
                        color = Color(0xFFADADAD),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )

                    // The weighted spacer takes all leftover height of the lower area, pushing the
                    // finish button to its bottom edge.
                    Spacer(Modifier.weight(1f))

                    // 完成按钮
                    Button(
                        onClick = onBack,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp),
                        shape = RoundedCornerShape(113.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = orangeBrand)
                    ) {
                        // The finish button simply calls onBack, the same exit as the close icon;
                        // it does not clear any state.
                        Text(text = "完成", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    }

                    // Keeps the finish button off the very bottom edge of the screen.
                    Spacer(Modifier.height(40.dp))
                }
            } else {
                // ==================== 重置密码表单 ====================
                // 手机号输入框
                BasicTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        .background(Color.White, RoundedCornerShape(12.dp)),
                    textStyle = TextStyle(color = Color(0xff333333), fontSize = 16.sp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    cursorBrush = SolidColor(orangeBrand),
                    decorationBox = { innerTextField ->
                        Row(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The country prefix is only drawn in the decoration; it is not part
                            // of the phone value, which is sent exactly as typed.
                            Text("+86", color = Color(0xff444444), fontSize = 16.sp)
                            Spacer(modifier = Modifier.width(8.dp))
                            // A thin vertical divider separates the prefix from the typed number.
                            Box(modifier = Modifier.width(1.dp).height(16.dp).background(Color(0xffdddddd)))
                            Spacer(modifier = Modifier.width(12.dp))
                            // The placeholder and the real text field are stacked in the same box;
                            // the hint is drawn only while the value is empty, so typing the first
                            // character hides it.
                            Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
                                if (phone.isEmpty()) {
                                    Text("请输入手机号", color = Color(0xffbbbbbb), fontSize = 16.sp)
                                }
                                // The inner field must be invoked inside the decoration box,
                                // otherwise no editable text is drawn.
                                innerTextField()
                            }
                        }
                    }
                )

                // Equal gaps between the four inputs.
                Spacer(Modifier.height(16.dp))

                // 验证码输入框（带获取验证码按钮）
                BasicTextField(
                    value = code,
                    onValueChange = { code = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        .background(Color.White, RoundedCornerShape(12.dp)),
                    textStyle = TextStyle(color = Color(0xff333333), fontSize = 16.sp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    cursorBrush = SolidColor(orangeBrand),
                    decorationBox = { innerTextField ->
                        Row(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(start = 12.dp, end = 6.dp)
                                .border(
                                    BorderStroke(1.dp, Color(0xffD9D9D9)),
                                    RoundedCornerShape(12.dp)
                                ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The weighted box takes whatever width the send button and divider
                            // leave, so the typed code never overlaps the button.
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                                if (code.isEmpty()) {
                                    Text("请输入短信验证码", color = Color(0xffaaa6bb), fontSize = 16.sp)
                                }
                                innerTextField()
                            }
                            // Divider between the code text and the send button.
                            Box(modifier = Modifier.width(1.dp).height(16.dp).padding(2.dp).background(Color(0xffD9D9D9)))
                            Spacer(modifier = Modifier.width(10.dp))
                            // The send button is grey while counting down and orange otherwise;
                            // its click is disabled while a request runs or any seconds remain, so
                            // the code cannot be re-requested within the 60-second window.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (countdown > 0) Color.Gray else orangeBrand)
                                    .clickable(enabled = !isLoading && countdown == 0) {
                                        // Only emptiness is checked before sending; the number's
                                        // format is left to the server.
                                        if (phone.isBlank()) {
                                            CustomToast.warning(context, "请输入手机号")
                                            return@clickable
                                        }
                                        // The request runs in the composition scope so the UI
                                        // thread is not blocked during the call.
                                        scope.launch {
                                            // Setting this first disables the click until finally
                                            // clears it, which prevents a second request while one
                                            // is pending.
                                            isLoading = true
                                            try {
                                                // A suspending call; the coroutine resumes here once
                                                // the server answers or the call throws.
                                                val response = service.sendPasswordResetCode(PasswordResetCodeRequest(phone))
                                                // Only a reply code of 200 counts as sent; any other
                                                // code shows the server's message, or a generic
                                                // failure text when that message is null.
                                                if (response.code == 200) {
                                                    CustomToast.success(context, "验证码已发送")
                                                    // Starting the countdown triggers the one-second
                                                    // effect chain above; it is set only on success, so
                                                    // after a failure the button stays usable at once.
                                                    countdown = 60
                                                } else {
                                                    CustomToast.error(context, response.message ?: "发送失败，请重试")
                                                }
                                            } catch (e: CancellationException) {
                                                // Cancellation, for example when the screen is left
                                                // mid-request, is rethrown so it ends the coroutine
                                                // instead of being shown as a send failure.
                                                throw e
                                            } catch (e: Exception) {
                                                // Stack traces are printed only in debug builds; the
                                                // user sees the same generic failure toast either
                                                // way.
                                                if (BuildConfig.DEBUG) {
                                                    e.printStackTrace()
                                                }
                                                CustomToast.error(context, "发送失败，请重试")
                                            } finally {
                                                // Runs on success, failure and cancellation alike,
                                                // so the button can never stay stuck in the sending
                                                // state.
                                                isLoading = false
                                            }
                                        }
                                    }
                                    .padding(horizontal = 6.dp, vertical = 8.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // The label follows a fixed priority: sending text while loading,
                                // then the remaining seconds such as 42s, then the default prompt
                                // when neither applies.
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Center
                                ) {
                                    // 加载中显示 Loading
                                    if (isLoading) {
                                        // Shown during the request, before any countdown has
                                        // started.
                                        Text(
                                            text = "发送中...",
                                            color = Color.White,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Medium
                                        )
                                    } else if (countdown > 0) {
                                        // 倒计时中显示秒数
                                        Text(
                                            text = "${countdown}s",
                                            color = Color.White,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Medium
                                        )
                                    } else {
                                        // 默认状态显示"获取验证码"文字
                                        Text(
                                            text = "获取验证码",
                                            color = Color.White,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Medium
                                        )
                                    }
                                }
                            }
                        }
                    }
                )

                // Same gap before the password fields.
                Spacer(Modifier.height(16.dp))

                // 新密码
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        .background(Color.White, RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The outer box draws the white rounded background, while the field itself
                    // adds 12dp of horizontal padding so the text does not touch the edge.
                    BasicTextField(
                        value = newPassword,
                        onValueChange = { newPassword = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(54.dp)
                            .padding(horizontal = 12.dp),
                        textStyle = TextStyle(color = Color(0xff333333), fontSize = 16.sp, lineHeight = 16.sp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        cursorBrush = SolidColor(orangeBrand),
                        decorationBox = { innerTextField ->
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                                // Placeholder shown only while the new password is empty; the
                                // entered characters are masked by the password transformation.
                                if (newPassword.isEmpty()) {
                                    Text("请输入新密码", color = Color(0xffbbbbbb), fontSize = 16.sp, lineHeight = 16.sp)
                                }
                                innerTextField()
                            }
                        }
                    )
                }

                // Gap between the two password fields.
                Spacer(Modifier.height(16.dp))

                // 确认密码
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        .background(Color.White, RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Built the same way as the new-password field, with its own value and
                    // placeholder.
                    BasicTextField(
                        value = confirmPassword,
                        onValueChange = { confirmPassword = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(54.dp)
                            .padding(horizontal = 12.dp),
                        textStyle = TextStyle(color = Color(0xff333333), fontSize = 16.sp, lineHeight = 16.sp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        cursorBrush = SolidColor(orangeBrand),
                        decorationBox = { innerTextField ->
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                                // Placeholder for the confirmation field, shown only while it is
                                // empty.
                                if (confirmPassword.isEmpty()) {
                                    Text("请输入确认密码", color = Color(0xffbbbbbb), fontSize = 16.sp, lineHeight = 16.sp)
                                }
                                innerTextField()
                            }
                        }
                    )
                }

                // A small gap ties the password hint visually to the fields above it.
                Spacer(Modifier.height(6.dp))

                // 提示文字
                Text(
                    text = "密码长度8-16位，数字、字母、字符至少包含两种",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 4.dp),
                    color = Color(0xff444444),
                    fontSize = 12.sp
                )

                // Extra space before the confirm button.
                Spacer(Modifier.height(24.dp))

                // 提交按钮
                Button(
                    onClick = {
                        // 输入验证
                        if (phone.isBlank()) {
                            // The checks run top to bottom and stop at the first failure, so only
                            // one warning is shown per tap and no request is sent until all of
                            // them pass.
                            CustomToast.warning(context, "请输入手机号")
                            return@Button
                        }
                        if (code.isBlank()) {
                            CustomToast.warning(context, "请输入验证码")
                            return@Button
                        }
                        if (newPassword.isBlank()) {
                            CustomToast.warning(context, "请输入新密码")
                            return@Button
                        }
                        if (confirmPassword.isBlank()) {
                            CustomToast.warning(context, "请输入确认密码")
                            return@Button
                        }
                        if (newPassword != confirmPassword) {
                            // Equality is checked before length, so entering abc and abd reports
                            // the mismatch rather than the short length.
                            CustomToast.warning(context, "两次输入的密码不一致")
                            return@Button
                        }
                        if (newPassword.length < 8) {
                            // Only the minimum length is enforced here, counted in characters:
                            // abcdefg with 7 is rejected, while abcdefgh with 8 passes on to the
                            // server.
                            CustomToast.warning(context, "密码长度至少为8位")
                            return@Button
                        }

                        // 提交重置密码
                        scope.launch {
                            // Disables the confirm button through its enabled flag while the reset
                            // request is pending.
                            isSubmitting = true
                            try {
                                // Both password copies go to the server along with the phone and
                                // code, exactly as typed.
                                val response = service.resetPassword(PasswordResetRequest(phone, code, newPassword, confirmPassword))
                                if (response.code == 200) {
                                    // Success shows no toast; flipping this flag swaps the form
                                    // for the success panel and hides the header title.
                                    isResetSuccess = true
                                } else {
                                    CustomToast.error(context, response.message ?: "重置失败，请重试")
                                }
                            } catch (e: CancellationException) {
                                // Cancellation is propagated for the same reason as in the
                                // send-code path, so leaving the screen is not reported as a reset
                                // failure.
                                throw e
                            } catch (e: Exception) {
                                // Unlike the send-code path, the exception is not printed here;
                                // the user only sees the generic reset failure toast.
                                CustomToast.error(context, "重置失败，请重试")
                            } finally {
                                // Cleared on every exit path, so after a failed reset the button
                                // becomes tappable again.
                                isSubmitting = false
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    enabled = !isSubmitting,
                    shape = RoundedCornerShape(113.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = orangeBrand)
                ) {
                    // Label of the submit button, which stays visible but disabled while a
                    // submission is running.
                    Text(text = "确认", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
