/*
 * Shows a "user does not exist" toast, then pops the current destination off the back stack.
 */
package com.fenvovel.mryq.ui.navigation.graph

import android.content.Context
import androidx.navigation.NavHostController
import com.fenvovel.mryq.utils.CustomToast

suspend fun showUserNotFound(context: Context, navController: NavHostController) {
    CustomToast.info(context, "用户不存在")
    navController.popBackStack()
}
