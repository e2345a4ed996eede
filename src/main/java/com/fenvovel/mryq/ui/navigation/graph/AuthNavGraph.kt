/*
 * Registers the login and forgot-password destinations on a navigation graph and wires each
 * screen's callbacks to the shared NavHostController. Back on login pops the stack, or closes the
 * hosting Activity when nothing is left to pop. A successful login shows a toast and moves to
 * home. The agreement and policy links open the web route built by CommonRoutes.web. Each callback
 * is wrapped in remember, keyed on its captured values, so the screens receive the same lambda
 * instances across recompositions.
 */
package com.fenvovel.mryq.ui.navigation.graph

import android.app.Activity
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.fenvovel.mryq.ui.feature.login.ForgotPasswordScreen
import com.fenvovel.mryq.ui.feature.login.NewLoginScreen
import com.fenvovel.mryq.ui.navigation.routes.CommonRoutes
import com.fenvovel.mryq.utils.CustomToast

/**
 * 登录/认证路由图
 */
fun NavGraphBuilder.authGraph(navController: NavHostController) {
    composable("login") {
        val context = LocalContext.current
        
        // 登录返回：无法回退时结束当前 Activity
        val handleLoginBack: () -> Unit = remember(navController, context) {
            {
                // popBackStack returns false when login is the only entry left. In that case the
                // Activity is finished instead of leaving an empty host. The safe cast means a
                // context that is not an Activity does nothing.
                if (!navController.popBackStack()) {
                    (context as? Activity)?.finish()
                }
            }
        }
        
        // 登录成功回调
        val handleLoginSuccess: (Boolean) -> Unit = remember(context, navController) {
            { isEmailLogin ->
                CustomToast.success(context, "登录成功")
                navController.navigate("home") {
                    // Inclusive popUpTo removes login itself from the back stack, so pressing back
                    // on home does not return to the login screen.
                    popUpTo("login") { inclusive = true }
                }
            }
        }
        
        // 忘记密码回调
        val handleForgotPassword: () -> Unit = remember(navController) {
            { navController.navigate("forgot_password") }
        }
        
        // 用户协议点击
        val handleUserAgreement: () -> Unit = remember(navController) {
            { 
                navController.navigate(
                    CommonRoutes.web(
                        "https://app.example/user-agreement-android.html",
                        "用户协议"
                    )
                )
            }
        }
        
        // 隐私政策点击
        val handlePrivacyPolicy: () -> Unit = remember(navController) {
            { 
                navController.navigate(
                    CommonRoutes.web(
                        "https://app.example/privacy-policy-android.html",
                        "隐私政策"
                    )
                )
            }
        }
        
        NewLoginScreen(
            onBack = handleLoginBack,
            onLoginSuccess = handleLoginSuccess,
            onForgotPassword = handleForgotPassword,
            onUserAgreement = handleUserAgreement,
            onPrivacyPolicy = handlePrivacyPolicy
        )
    }
    
    // 忘记密码页面
    composable("forgot_password") {
        // 稳定化返回回调
        val handleBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        
        // Popping returns to whichever entry sits below forgot_password, normally login, since
        // login is the only destination here that navigates to it.
        ForgotPasswordScreen(onBack = handleBack)
    }
}
