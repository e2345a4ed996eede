/*
 * Implements a composable lambda type as a class so the screen can pass it as a slot, with onBack
 * fixed at construction.
 */
package com.fenvovel.mryq.ui.feature.tips

import androidx.compose.runtime.Composable
import com.fenvovel.mryq.ui.components.CommonNavBar

/**
 * [PublishEveningProgramScreen] 导航栏插槽：显示标题并转发返回操作的 [CommonNavBar]。
 */
internal class PublishEveningProgramScreenNavBarContent(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CommonNavBar(title = "上传作品", onBack = onBack)
    }
}
