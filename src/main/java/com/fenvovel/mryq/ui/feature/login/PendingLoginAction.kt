/*
 * Names four login actions: phone form display, WeChat, SMS and password submission.
 */
package com.fenvovel.mryq.ui.feature.login

internal enum class PendingLoginAction {
    ShowPhoneLoginForm,
    WeChatLogin,
    SubmitSmsLogin,
    SubmitPasswordLogin,
}
