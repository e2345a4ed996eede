/*
 * Receives JPush callbacks. Most of them only log; onRegister stores the registration ID and, when
 * a login token exists, registers the device with the server on a background coroutine. The ID is
 * saved before the token check, so it is kept even when the user is logged out and the network
 * call is skipped. Each receiver instance owns its own IO scope with a SupervisorJob, so one
 * failed child does not cancel the others in that scope.
 */
package com.talsatec.silverhair.manager

import android.content.Context
import android.util.Log
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.data.repository.PushRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MyJPushMessageReceiver : JPushMessageReceiver() {

    private val TAG = "MyJPushMessageReceiver"

    // 异步操作使用的协程作用域
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 1. 接收自定义消息 (透传消息)
    override fun onMessage(context: Context, customMessage: CustomMessage) {
        Log.d(TAG, "onMessage: [msgId: ${customMessage.messageId}] ${customMessage.message}")
    }

    // 2. 接收通知消息 (在通知栏显示时触发)
    override fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {
        Log.d(TAG, "onNotifyMessageArrived: [msgId: ${message.msgId}] ${message.notificationContent}")
    }

    // 3. 接收通知消息被打开时的回调
    override fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
        Log.d(TAG, "onNotifyMessageOpened: [msgId: ${message.msgId}] ${message.notificationContent}")
    }

    // 4. 关键！获取 RegistrationID
    override fun onRegister(context: Context, registrationId: String) {
        Log.d(TAG, "onRegister: [RegistrationID: $registrationId]")
        // A blank ID stops here, before anything is stored or sent.
        if (registrationId.isBlank()) return

        // 保存设备标识
        AuthStorage.init(context.applicationContext)
        AuthStorage.saveJPushRegId(registrationId)

        // 仅在已登录时调用设备注册
        val token = AuthStorage.getToken()
        if (token.isNullOrBlank()) {
            Log.d("PushDevice", "skip registerDevice because token is empty, regId=$registrationId")
            return
        }

        // 在协程中调用远程仓库
        scope.launch {
            Log.d("PushDevice", "registerDevice latLng=${AuthStorage.getLastLatLng()}")
            val pushRemoteRepository = PushRemoteRepository()
            // Only the ID is passed here; the cached coordinates logged just above are not part of
            // this call.
            val result = pushRemoteRepository.registerDevice(registrationId)

            // 根据结果做进一步处理
            when (result) {
                is NetworkResult.Success -> {
                    Log.d("PushDevice", "registerDevice success")
                }

                is NetworkResult.Error -> {
                    Log.e("PushDevice", "registerDevice error: ${result.exception.message}", result.exception)
                }
            }
        }
    }
    override fun onAliasOperatorResult(context: Context, jPushMessage: JPushMessage) {
        // Calls the base implementation before logging the error code and alias.
        super.onAliasOperatorResult(context, jPushMessage)
        Log.d(TAG, "onAliasOperatorResult: errorCode=${jPushMessage.errorCode}, alias=${jPushMessage.alias}")
    }

    // 6. 连接状态改变的回调
    override fun onConnected(context: Context, isConnected: Boolean) {
        Log.d(TAG, "onConnected: isConnected=$isConnected")
    }
}
