package com.fenvovel.mryq.ui.feature.login

import android.content.Context
import android.util.Log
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.gson.Gson
import com.fenvovel.mryq.R
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.model.UserInfoResponse
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.Resource
import com.fenvovel.mryq.ui.components.CommonHeader
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.wechat.WeChatAuth
import com.talsatec.silverhair.manager.JPushManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 登录页与协议弹窗共用的颜色和形状
internal val PrimaryOrange = Color(0xFFFF7E22)
internal val TextDark = Color(0xFF1A1A1A)
internal val TextGray = Color(0xFF999999)
internal val LinkOrange = Color(0xFFFF7E22)
internal val PillShape = RoundedCornerShape(24.dp)

/**
 * 登录页：手机号验证码登录、账号密码登录、微信一键登录。
 * 首次操作前需勾选同意协议；未勾选时先弹出协议弹窗，同意后继续执行刚才的操作。
 * 登录成功后保存 token 与用户信息，并向服务器登记推送设备。
 */
@Composable
fun NewLoginScreen(
    onBack: () -> Unit,
    onLoginSuccess: (Boolean) -> Unit,
    onForgotPassword: () -> Unit,
    onUserAgreement: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    viewModel: LoginViewModel = viewModel()
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    var formMode by remember { mutableStateOf(LoginFormMode.None) }
    var phone by remember { mutableStateOf("") }
    var smsCode by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isAgreed by remember { mutableStateOf(false) }
    var showAgreementDialog by remember { mutableStateOf(false) }
    var pendingAction by remember { mutableStateOf<PendingLoginAction?>(null) }
    var isWechatAuthorizing by remember { mutableStateOf(false) }

    // 验证码倒计时
    val countdown = remember { mutableStateOf(0) }
    val hasSentCode = remember { mutableStateOf(false) }

    val sendCodeState by viewModel.sendCodeState.collectAsState()
    val loginState by viewModel.loginState.collectAsState()
    val wechatLoginState by viewModel.wechatLoginState.collectAsState()
    val passwordLoginState by viewModel.passwordLoginState.collectAsState()

    val isSubmitting = loginState is Resource.Loading ||
        passwordLoginState is Resource.Loading ||
        wechatLoginState is Resource.Loading

    val backgroundColor = Color(0xffF6F6F6)
    val orangeBrand = Color(0xffFD6D03)

    // 进入页面时清掉上一次留下的结果，离开时无需释放
    DisposableEffect(viewModel) {
        viewModel.resetState()
        NewLoginScreenContentOnDispose()
    }

    // 从微信授权页返回时结束“授权中”状态；授权结果由下面的事件流送达
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                isWechatAuthorizing = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // 微信授权回调：拿到 code 后交给 viewModel.wechatLogin
    LaunchedEffect(viewModel) {
        WeChatAuth.events.collect(WeChatAuthEventCollector(viewModel))
    }

    LaunchedEffect(countdown.value) {
        if (countdown.value > 0) {
            delay(1000)
            countdown.value--
        }
    }

    LaunchedEffect(sendCodeState) {
        when (val state = sendCodeState) {
            is Resource.Success -> {
                CustomToast.success(context, "验证码已发送")
                countdown.value = 60
                hasSentCode.value = true
            }
            is Resource.Error -> CustomToast.failure(context, state.message)
            else -> Unit
        }
    }

    // 三种登录成功后相同：保存会话，登记推送设备，复位状态后交给调用方（本页没有邮箱登录）
    fun finishLogin(token: String?, refreshToken: String?, userId: String?, userInfo: UserInfoResponse?, register: suspend (String) -> NetworkResult<Unit>) {
        saveLoginSession(token = token, refreshToken = refreshToken, userId = userId, userInfo = userInfo)
        registerPushDevice(context, register)
        viewModel.resetState()
        onLoginSuccess(false)
    }

    // 验证码登录（含新用户注册）
    LaunchedEffect(loginState) {
        when (val state = loginState) {
            is Resource.Success -> {
                val data = state.data
                finishLogin(data.token, data.refresh_token, data.user_id ?: data.user_info?.user_id ?: data.data?.id, data.user_info) { registerDeviceAfterSmsLogin(it) }
            }
            is Resource.Error -> {
                CustomToast.failure(context, state.message)
                viewModel.resetState()
            }
            else -> Unit
        }
    }

    // 微信登录
    LaunchedEffect(wechatLoginState) {
        when (val state = wechatLoginState) {
            is Resource.Success -> {
                val data = state.data
                finishLogin(data.token, data.refresh_token, data.user_id ?: data.user_info?.user_id, data.user_info) { registerDeviceAfterWeChatLogin(it) }
            }
            is Resource.Error -> {
                CustomToast.failure(context, WeChatAuth.formatLoginFailureMessage(state.message))
                viewModel.resetState()
            }
            else -> Unit
        }
    }

    // 账号密码登录
    LaunchedEffect(passwordLoginState) {
        when (val state = passwordLoginState) {
            is Resource.Success -> {
                val data = state.data
                finishLogin(data.token, data.refresh_token, data.user_id ?: data.user_info?.user_id, data.user_info) { registerDeviceAfterPasswordLogin(it) }
            }
            is Resource.Error -> {
                CustomToast.failure(context, state.message)
                viewModel.resetState()
            }
            else -> Unit
        }
    }

    fun performAction(action: PendingLoginAction) {
        when (action) {
            PendingLoginAction.ShowPhoneLoginForm -> formMode = LoginFormMode.Sms
            PendingLoginAction.WeChatLogin -> {
                when (val result = WeChatAuth.startLogin(context)) {
                    WeChatAuth.StartResult.Ok -> isWechatAuthorizing = true
                    is WeChatAuth.StartResult.Failed ->
                        WeChatAuth.showStartLoginFailure(context, result.reason)
                }
            }
            PendingLoginAction.SubmitSmsLogin -> {
                when {
                    phone.isBlank() -> CustomToast.warning(context, "请输入手机号")
                    smsCode.isBlank() -> CustomToast.warning(context, "请输入验证码")
                    else -> viewModel.phoneLogin(phone, smsCode)
                }
            }
            PendingLoginAction.SubmitPasswordLogin -> {
                when {
                    phone.isBlank() -> CustomToast.warning(context, "请输入手机号")
                    password.isBlank() -> CustomToast.warning(context, "请输入密码")
                    else -> viewModel.passwordLogin(phone, password)
                }
            }
        }
    }

    // 未同意协议时先弹窗，同意后再执行
    fun requestAction(action: PendingLoginAction) {
        if (isAgreed) {
            performAction(action)
        } else {
            pendingAction = action
            showAgreementDialog = true
        }
    }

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
            CommonHeader(modifier = Modifier.matchParentSize()) {
                Box(modifier = Modifier.fillMaxWidth()) {
                    // 关闭按钮：表单页先回到登录方式选择，选择页才离开
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "关闭",
                        modifier = Modifier
                            .padding(16.dp)
                            .size(28.dp)
                            .clickable {
                                if (formMode == LoginFormMode.None) onBack() else formMode = LoginFormMode.None
                            },
                        tint = Color.Black
                    )

                    // Logo 区
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.wenban_logo),
                            contentDescription = "问伴",
                            modifier = Modifier.fillMaxWidth(0.72f),
                            contentScale = ContentScale.Fit
                        )
                    }

                    // 表单页显示两种登录方式的切换标签
                    if (formMode != LoginFormMode.None) {
                        Row(
                            modifier = Modifier.align(Alignment.BottomCenter),
                            horizontalArrangement = Arrangement.spacedBy(40.dp)
                        ) {
                            LoginModeTab(
                                text = "验证码登录",
                                selected = formMode == LoginFormMode.Sms,
                                color = orangeBrand,
                                onClick = { formMode = LoginFormMode.Sms }
                            )
                            LoginModeTab(
                                text = "密码登录",
                                selected = formMode == LoginFormMode.Password,
                                color = orangeBrand,
                                onClick = { formMode = LoginFormMode.Password }
                            )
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
                .padding(horizontal = 12.dp)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            when (formMode) {
                LoginFormMode.None -> {
                    // 手机号登录
                    Button(
                        onClick = { requestAction(PendingLoginAction.ShowPhoneLoginForm) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(113.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = orangeBrand)
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.logo_iphone),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("手机号登录", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    }

                    Spacer(Modifier.height(16.dp))

                    // 微信一键登录
                    Button(
                        onClick = { requestAction(PendingLoginAction.WeChatLogin) },
                        enabled = !isSubmitting && !isWechatAuthorizing,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(113.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.wechat_white),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = if (wechatLoginState is Resource.Loading) "登录中..." else "微信一键登录",
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }

                LoginFormMode.Sms -> {
                    LoginInputField(
                        value = phone,
                        onValueChange = { phone = it },
                        placeholder = "请输入手机号",
                        keyboardType = KeyboardType.Phone,
                        cursorColor = orangeBrand,
                        prefix = "+86"
                    )
                    Spacer(Modifier.height(16.dp))
                    LoginInputField(
                        value = smsCode,
                        onValueChange = { smsCode = it },
                        placeholder = "请输入短信验证码",
                        keyboardType = KeyboardType.Number,
                        cursorColor = orangeBrand
                    ) {
                        TextButton(
                            onClick = {
                                if (phone.isBlank()) {
                                    CustomToast.warning(context, "请输入手机号")
                                } else {
                                    viewModel.sendCode(phone, "login")
                                }
                            },
                            enabled = sendCodeState !is Resource.Loading && countdown.value == 0
                        ) {
                            ForgotPasswordCountdownLabel(orangeBrand, countdown, hasSentCode)
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                    LoginSubmitButton(
                        text = if (loginState is Resource.Loading) "登录中..." else "登录",
                        enabled = !isSubmitting,
                        color = orangeBrand,
                        onClick = { requestAction(PendingLoginAction.SubmitSmsLogin) }
                    )
                }

                LoginFormMode.Password -> {
                    LoginInputField(
                        value = phone,
                        onValueChange = { phone = it },
                        placeholder = "请输入手机号",
                        keyboardType = KeyboardType.Phone,
                        cursorColor = orangeBrand,
                        prefix = "+86"
                    )
                    Spacer(Modifier.height(16.dp))
                    LoginInputField(
                        value = password,
                        onValueChange = { password = it },
                        placeholder = "请输入密码",
                        keyboardType = KeyboardType.Password,
                        cursorColor = orangeBrand,
                        isPassword = true
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(modifier = Modifier.fillMaxWidth()) {
                        Spacer(Modifier.weight(1f))
                        Text(
                            text = "忘记密码？",
                            modifier = Modifier
                                .clickable { onForgotPassword() }
                                .padding(4.dp),
                            color = orangeBrand,
                            fontSize = 13.sp
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    LoginSubmitButton(
                        text = if (passwordLoginState is Resource.Loading) "登录中..." else "登录",
                        enabled = !isSubmitting,
                        color = orangeBrand,
                        onClick = { requestAction(PendingLoginAction.SubmitPasswordLogin) }
                    )
                }
            }

            Spacer(Modifier.weight(1f))

            // 协议勾选
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .clip(CircleShape)
                        .background(if (isAgreed) orangeBrand else Color.White)
                        .border(1.dp, if (isAgreed) orangeBrand else Color(0xffCCCCCC), CircleShape)
                        .clickable { isAgreed = !isAgreed },
                    contentAlignment = Alignment.Center
                ) {
                    if (isAgreed) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = Color.White
                        )
                    }
                }
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "我已阅读并同意",
                    modifier = Modifier.clickable { isAgreed = !isAgreed },
                    color = TextGray,
                    fontSize = 12.sp
                )
                Text(
                    text = "《用户协议》",
                    modifier = Modifier.clickable { onUserAgreement() },
                    color = LinkOrange,
                    fontSize = 12.sp
                )
                Text(
                    text = "《隐私政策》",
                    modifier = Modifier.clickable { onPrivacyPolicy() },
                    color = LinkOrange,
                    fontSize = 12.sp
                )
            }
        }
    }

    if (showAgreementDialog) {
        val dismissDialog = {
            showAgreementDialog = false
            pendingAction = null
        }
        val dialogContent = LoginAgreementDialogContent(
            onUserAgreementClick = onUserAgreement,
            onPrivacyPolicyClick = onPrivacyPolicy,
            onAgree = {
                isAgreed = true
                showAgreementDialog = false
                val action = pendingAction
                pendingAction = null
                action?.let { performAction(it) }
            },
            onDismiss = dismissDialog
        )
        Dialog(onDismissRequest = dismissDialog) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = Color.White
            ) {
                dialogContent()
            }
        }
    }
}

@Composable
private fun LoginModeTab(
    text: String,
    selected: Boolean,
    color: Color,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier.clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = text,
            color = if (selected) Color(0xff333333) else Color(0xff999999),
            fontSize = 18.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
        Spacer(Modifier.height(12.dp))
        Box(
            modifier = Modifier
                .width(72.dp)
                .height(3.dp)
                .background(if (selected) color else Color.Transparent)
        )
    }
}

@Composable
private fun LoginInputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    cursorColor: Color,
    prefix: String? = null,
    isPassword: Boolean = false,
    trailing: (@Composable () -> Unit)? = null
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .background(Color.White, RoundedCornerShape(12.dp)),
        textStyle = TextStyle(color = Color(0xff333333), fontSize = 16.sp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        cursorBrush = SolidColor(cursorColor),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 12.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (prefix != null) {
                    Text(prefix, color = Color(0xff444444), fontSize = 16.sp)
                    Spacer(modifier = Modifier.width(8.dp))
                    Box(modifier = Modifier.width(1.dp).height(16.dp).background(Color(0xffdddddd)))
                    Spacer(modifier = Modifier.width(12.dp))
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.CenterStart
                ) {
                    if (value.isEmpty()) {
                        Text(placeholder, color = Color(0xffbbbbbb), fontSize = 16.sp)
                    }
                    innerTextField()
                }
                if (trailing != null) {
                    Spacer(modifier = Modifier.width(10.dp))
                    trailing()
                }
            }
        }
    )
}

@Composable
private fun LoginSubmitButton(
    text: String,
    enabled: Boolean,
    color: Color,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
        enabled = enabled,
        shape = RoundedCornerShape(113.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color)
    ) {
        Text(text = text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

/** 保存登录结果：token、刷新 token、用户 ID 与用户信息 JSON。 */
private fun saveLoginSession(
    token: String?,
    refreshToken: String?,
    userId: String?,
    userInfo: UserInfoResponse?
) {
    token?.takeIf { it.isNotBlank() }?.let { AuthStorage.saveToken(it) }
    refreshToken?.takeIf { it.isNotBlank() }?.let { AuthStorage.saveRefreshToken(it) }
    userInfo?.let { AuthStorage.saveUserInfo(Gson().toJson(it)) }
    userId?.takeIf { it.isNotBlank() }?.let { AuthStorage.saveUserId(it) }
}

/**
 * 登录后向服务器登记推送设备（push/device）。没有推送设备标识时跳过；
 * 请求在独立的作用域里进行，登录页离开后也会完成。
 */
private fun registerPushDevice(
    context: Context,
    register: suspend (String) -> NetworkResult<Unit>
) {
    val regId = AuthStorage.getJPushRegId()?.takeIf { it.isNotBlank() }
        ?: runCatching { JPushManager.getRegistrationID(context.applicationContext) }.getOrNull()
            ?.takeIf { it.isNotBlank() }
        ?: return
    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
        when (val result = register(regId)) {
            is NetworkResult.Success -> Log.d("PushDevice", "registerDevice success")
            is NetworkResult.Error -> Log.e("PushDevice", "registerDevice error: ${result.exception.message}")
        }
    }
}
