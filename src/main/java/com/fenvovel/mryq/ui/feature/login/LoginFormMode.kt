package com.fenvovel.mryq.ui.feature.login

/**
 * Internal, so NewLoginScreen in this package can use it.
 */
internal enum class LoginFormMode {
    None,
    Sms,
    Password
}
