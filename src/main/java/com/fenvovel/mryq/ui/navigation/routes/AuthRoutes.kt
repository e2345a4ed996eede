/*
 * Holds the fixed route strings for the login and forgot-password screens.
 */
package com.fenvovel.mryq.ui.navigation.routes

/**
 * 认证相关路由
 */
object AuthRoutes {
    const val LOGIN = "login"
    const val FORGOT_PASSWORD = "forgot_password"
}
