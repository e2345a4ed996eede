/*
 * Stand-in for the JPush SDK's JPushMessageReceiver, not the SDK: a BroadcastReceiver whose
 * callbacks do nothing unless overridden. With no push service here, nothing calls them.
 */
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
    }

    open fun onMessage(context: Context, customMessage: CustomMessage) {
    }

    open fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {
    }

    open fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
    }

    open fun onRegister(context: Context, registrationId: String) {
    }

    open fun onAliasOperatorResult(context: Context, jPushMessage: JPushMessage) {
    }

    open fun onConnected(context: Context, isConnected: Boolean) {
    }
}
