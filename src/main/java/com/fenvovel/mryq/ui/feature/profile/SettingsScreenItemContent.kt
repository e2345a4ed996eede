/*
 * Builds the settings list item as a full-width white column of rows separated by dividers. Each
 * row either passes a route string to onNavigate, dials customer service, shows a fixed value, or
 * starts cache clearing. Cache clearing runs in the supplied scope and receives the shared
 * cacheSizeText state, which the cache row also reads for its label. Content extends
 * LazyItemScope, so it can only be called inside a lazy list item.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.fenvovel.mryq.ui.navigation.routes.CommonRoutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 设置页列表 item 内容 */
internal class SettingsScreenItemContent(
    private val onNavigate: (String) -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val cacheSizeText: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier =
                Modifier
                .fillMaxWidth()
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
        SettingsRow(
            title = "黑名单",
            showArrow = true,
            onClick = { onNavigate("blacklist") }
        )
        SettingsDivider()
        SettingsRow(
            title = "隐私政策",
            showArrow = true,
            onClick = { onNavigate(CommonRoutes.web("https://app.company.example/privacy-policy-android.html", "隐私政策")) }
        )
        SettingsDivider()
        SettingsRow(
            title = "用户协议",
            showArrow = true,
            onClick = { onNavigate(CommonRoutes.web("https://app.company.example/user-agreement-android.html", "用户协议")) }
        )
        SettingsDivider()
        // Computed on every recomposition, so the displayed number and the dialed number come from
        // separate calls.
        val customerServicePhone = formatCustomerServicePhone()
        SettingsRow(
            title = "联系客服",
            value = customerServicePhone,
            showArrow = true,
            onClick = {
                context.dialCustomerServicePhone()
            }
        )
        SettingsDivider()
        SettingsRow(
            title = "关于我们",
            showArrow = true,
            onClick = { onNavigate("about_us") }
        )
        SettingsDivider()
        // With onClick null and no arrow, this row is display-only and its value is a fixed
        // literal.
        SettingsRow(
            title = "版本号",
            value = "1.0.3",
            showArrow = false,
            onClick = null
        )
        SettingsDivider()
        // Reading cacheSizeText.value during composition means this label recomposes whenever that
        // state is written, including any write made by clearCacheAction.
        SettingsRow(
            title = "清除缓存",
            value = "当前缓存 ${cacheSizeText.value}",
            showArrow = true,
            onClick = {
                scope.launch {
                    // Runs in the caller's scope, so cancelling that scope also cancels a cache
                    // clear that is still in progress.
                    clearCacheAction(context, cacheSizeText)
                }
            }
        )
        SettingsDivider()
        // 注销账号使用红色文字
        val signOutColor = Color(0xFFE53935)
        SettingsRow(
            title = "注销账号",
            showArrow = true,
            titleColor = signOutColor,
            onClick = { onNavigate("account_cancellation") }
        )
        }
    }
}
