package com.talsatec.silverhair.manager

import android.content.Context
import android.util.Log
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface

/**
 * 极光推送管理器
 */
object JPushManager {
    private const val TAG = "JPushManager"

    /**
     * 初始化极光推送
     * @param context 应用上下文
     * @param isDebug 是否开启调试模式（默认 false）
     */
    fun init(context: Context, isDebug: Boolean = false) {
        // Any SDK exception is caught so push setup cannot crash the caller. Only the message is
        // logged, not the stack trace.
        try {
            // 设置调试日志开关，开启后会打印 SDK 日志
            JPushInterface.setDebugMode(isDebug)
            
            // 设置用户授权
            JCollectionAuth.setAuth(context, true)
            
            // 初始化推送SDK
            JPushInterface.init(context)
            
            Log.d(TAG, "极光推送初始化完成")
            
            // 记录当前的 RegistrationID
            val registrationId = JPushInterface.getRegistrationID(context)
            Log.d(TAG, "当前 getRegistrationID: $registrationId")
        } catch (e: Exception) {
            Log.e(TAG, "极光推送初始化失败: ${e.message}")
        }
    }

    /**
     * 绑定别名
     * @param context 应用上下文
     * @param sequence 请求序列号
     * @param alias 别名
     */
    fun setAlias(context: Context, sequence: Int, alias: String) {
        // The sequence comes back in the JPush alias result callback, so replies can be matched to
        // requests. Exceptions are not caught here.
        JPushInterface.setAlias(context, sequence, alias)
    }

    /**
     * 删除别名
     * @param context 应用上下文
     * @param sequence 请求序列号
     */
    fun deleteAlias(context: Context, sequence: Int) {
        // The sequence matches this request to its async result, as it does for setAlias.
        JPushInterface.deleteAlias(context, sequence)
    }

    /**
     * 获取当前 RegistrationID
     * @return RegistrationID 或 null
     */
    fun getRegistrationID(context: Context): String? {
        return JPushInterface.getRegistrationID(context)
    }
}
