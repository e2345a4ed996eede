/*
 * Stand-in for the JPush SDK's message holders, not the SDK: plain fields only.
 */
package cn.jpush.android.api

class CustomMessage {
    @JvmField var messageId: String? = null
    @JvmField var message: String? = null
    @JvmField var title: String? = null
    @JvmField var extra: String? = null
}

class NotificationMessage {
    @JvmField var msgId: String? = null
    @JvmField var notificationId: Int = 0
    @JvmField var notificationTitle: String? = null
    @JvmField var notificationContent: String? = null
    @JvmField var notificationExtras: String? = null
}

class JPushMessage {
    var sequence: Int = 0
    var errorCode: Int = 0
    var alias: String? = null
}
