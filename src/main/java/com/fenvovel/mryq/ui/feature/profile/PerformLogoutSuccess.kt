package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import com.fenvovel.mryq.auth.AuthManager

/** 执行退出登录，返回是否成功 */
internal suspend fun performLogoutSuccess(context: Context) = AuthManager.logout(context.applicationContext)
