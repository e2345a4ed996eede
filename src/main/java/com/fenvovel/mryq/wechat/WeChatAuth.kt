/*
 * Starts a WeChat SDK login from an Android Context and passes on what comes back. startLogin
 * finds the Activity behind the context and registers the app. It checks that WeChat is present
 * and supports the API, then sends a SendAuth request, and returns any failure as a StartResult.
 * Outcomes that arrive later go through notifyAuthResult. It emits them on the events flow, which
 * has no replay, and shows a toast for errors.
 */
package com.fenvovel.mryq.wechat

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.fenvovel.mryq.utils.CustomToast
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object WeChatAuth {

    private const val TAG = "WeChatAuth"

    const val APP_ID: String = "YOUR_WECHAT_APP_ID"

    private val secureRandom = SecureRandom()

    /**
     * tryEmit never suspends. If a collector has not taken the previous event, the single extra
     * slot is full, tryEmit returns false and the new event is dropped.
     */
    private val _events =
        MutableSharedFlow<WeChatAuthEvent>(
            extraBufferCapacity = 1
        )

    val events: SharedFlow<WeChatAuthEvent> = _events.asSharedFlow()

    sealed interface StartResult {
        data object Ok : StartResult
        data class Failed(val reason: String) : StartResult
    }

    /**
     * For example, "未安装微信" is mapped to "未检测到微信" before the prefix is added.
     */
    fun showStartLoginFailure(context: Context, reason: String) {
        CustomToast.failure(
            context.applicationContext,
            formatLoginFailureMessage(mapStartFailure(reason))
        )
    }

    /**
     * 启动微信登录授权。
     */
    fun startLogin(context: Context): StartResult {
        // A context with no Activity in its wrapper chain, such as the application context, ends
        // the call here.
        val activity = findActivity(context)
            ?: run {
                Log.w(TAG, "startLogin failed: context is not an Activity (${context.javaClass.name})")
                return StartResult.Failed("当前 Context 不是 Activity")
            }

        val api = WXAPIFactory.createWXAPI(activity, APP_ID, true)

        val registerResult = api.registerApp(APP_ID)
        // If reading this property throws, the -1 default sends the call to the version branch
        // below.
        val wxSupportApi = runCatching { api.wxAppSupportAPI }.getOrDefault(-1)
        // This package manager check is separate from the SDK's own install flag. When the SDK
        // says WeChat is absent but this check finds it, the failure is reported as a package
        // visibility problem.
        val pmInstalled = isPackageInstalled(activity, "com.tencent.mm")
        Log.d(
            TAG,
            "registerApp=$registerResult, isWXAppInstalled=${api.isWXAppInstalled}, pmInstalled=$pmInstalled, wxAppSupportAPI=$wxSupportApi"
        )

        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            // The state is a millisecond timestamp plus 32 random hex characters.
            state = "android_${System.currentTimeMillis()}_${randomStateToken()}"
        }

        // The checks run in order: installed, then version, then registration. A registerApp
        // failure is only reported when WeChat is present and supported.
        return when {
            !api.isWXAppInstalled -> {
                Log.w(TAG, "startLogin failed: WeChat not installed")
                StartResult.Failed(
                    if (pmInstalled) "包可见性限制（Manifest 需加入 queries）" else "未安装微信"
                )
            }
            wxSupportApi <= 0 -> {
                Log.w(TAG, "startLogin failed: wxAppSupportAPI=$wxSupportApi")
                StartResult.Failed("微信版本过低")
            }
            !registerResult -> {
                Log.w(TAG, "startLogin failed: registerApp=false")
                StartResult.Failed("registerApp 失败")
            }
            else -> {
                val ok = api.sendReq(req)
                Log.d(TAG, "sendReq=$ok, appId=$APP_ID, scope=${req.scope}")
                if (ok) StartResult.Ok else StartResult.Failed("sendReq 失败")
            }
        }
    }

    internal fun notifyAuthResult(context: Context, event: WeChatAuthEvent) {
        emit(event)
        // Success events are only emitted and show no toast.
        if (event is WeChatAuthEvent.Error) {
            CustomToast.failure(
                context.applicationContext,
                formatLoginFailureMessage(event.message)
            )
        }
    }

    internal fun emit(event: WeChatAuthEvent) {
        Log.d(TAG, "Emitting event: $event")
        val emitSuccess = _events.tryEmit(event)
        Log.d(TAG, "Emit result: $emitSuccess")
    }

    fun formatLoginFailureMessage(reason: String): String = "微信一键登录失败原因：$reason"

    // -4: auth denied, -2: user cancel, -1: general/communication error
    fun mapAuthError(errCode: Int, errStr: String? = null): String = when (errCode) {
        -4 -> "用户拒绝授权"
        -2 -> "用户取消授权"
        -1 -> "网络异常"
        else -> {
            // Unknown codes are matched by keywords in errStr. For example, code -3 with "User
            // cancel" gives "用户取消授权", and a null or blank errStr gives "授权失败".
            val raw = errStr?.trim().orEmpty()
            when {
                raw.contains("cancel", ignoreCase = true) || raw.contains("取消") -> "用户取消授权"
                raw.contains("deny", ignoreCase = true) || raw.contains("拒绝") -> "用户拒绝授权"
                raw.contains("network", ignoreCase = true) || raw.contains("网络") -> "网络异常"
                else -> raw.takeIf { it.isNotBlank() } ?: "授权失败"
            }
        }
    }

    /**
     * Any reason not matched here is passed on unchanged, for example "微信版本过低".
     */
    fun mapStartFailure(reason: String): String = when {
        reason.contains("未安装") || reason.contains("包可见性") -> "未检测到微信"
        reason.contains("sendReq") || reason.contains("网络") -> "网络异常"
        else -> reason
    }

    private fun randomStateToken(): String {
        val bytes = ByteArray(16)
        secureRandom.nextBytes(bytes)
        // Each byte becomes two lowercase hex digits, so 16 bytes give 32 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun findActivity(context: Context): Activity? {
        if (context is Activity) return context
        var ctx: Context = context
        // The loop stops at the first base context that is not a ContextWrapper.
        while (ctx is ContextWrapper) {
            val next = ctx.baseContext
            if (next is Activity) return next
            ctx = next
        }
        return null
    }

    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: Throwable) {
            false
        }
    }
}
