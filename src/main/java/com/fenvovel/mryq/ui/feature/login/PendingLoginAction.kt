package com.fenvovel.mryq.ui.feature.login

/**
 * Four login actions; declaration order fixes each value's ordinal.
 */
private enum class PendingLoginAction {
    ShowPhoneLoginForm,
    WeChatLogin,
    SubmitSmsLogin,
    SubmitPasswordLogin,
}
