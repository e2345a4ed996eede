package com.fenvovel.mryq.ui.feature.login

/**
 * Private, so it can only be used within this file.
 */
private enum class LoginFormMode {
    None,
    Sms,
    Password
}
