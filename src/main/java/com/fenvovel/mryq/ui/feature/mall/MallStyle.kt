/*
 * Holds styling pieces shared by the mall screens: colours, the back icon, the navigation-bar
 * inset, a time-filter tab row, a text-to-colour mapping for tags and a clickable tag text. It
 * also maps ForwardRecord's time, desc and title fields onto the names that the forward cards
 * read.
 */
package com.fenvovel.mryq.ui.feature.mall

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 商城页面共用颜色 */
internal val Orange = Color(0xFFFD6D03)
internal val MallRed = Color(0xFFFF4D4F)
internal val MallTextPrimary = Color(0xFF333333)
internal val MallTextSecondary = Color(0xFF999999)

/** 返回图标 */
internal fun backIcon(): ImageVector = Icons.AutoMirrored.Filled.ArrowBack

/** 底部导航栏高度（无导航栏时为 0） */
@Composable
internal fun bottomInset(): Dp = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

/** 转发记录页的筛选 Tab（按时间） */
@Composable
internal fun MallTabSelector() {
    // Both the filter labels and the selected index are remembered here. The selection is not
    // passed back to any caller, and it returns to "全部" when this row leaves composition.
    val categories = remember { listOf("全部", "今日", "近7天", "近30天") }
    val selectedIndex = remember { mutableStateOf(0) }
    LazyRow(
        modifier = Modifier.fillMaxWidth().background(Color.White),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        items(categories.size) { index ->
            CategoryTabItemContent(index, selectedIndex, categories)
        }
    }
}

/** 转发卡片里的 Tab 跳转目标 */
enum class MainTab { SHUAI, DAILY, STUDENT }

/** 角色 / 等级标签的颜色 */
internal object RoleLevelUtils {
    /**
     * getColorByRole picks from these four colours by hash. floorMod keeps the index in 0..3 even
     * when hashCode is negative: a hash of -5 gives floorMod(-5, 4) = 3, the last colour, where %
     * would give -1.
     */
    private val palette = listOf(Color(0xFFFD6D03), Color(0xFF3D7BFF), Color(0xFF21B26B), Color(0xFFB05CFF))

    /** The same text always maps to the same colour. */
    fun getColorByRole(role: String): Color = palette[Math.floorMod(role.hashCode(), palette.size)]
}

/** 可点击的彩色标签文字 */
@Composable
internal fun RoleLevelTagText(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier.clickable(onClick = onClick).padding(vertical = 2.dp),
        color = color,
        fontSize = 14.sp,
    )
}

/** 转发卡片文字：时间标签、结果文本（文案）与底部标签（标题） */
internal val ForwardRecord.recommendCount: String get() = time
/**
 * These getters read the record's field on each access rather than storing a copy, so they always
 * match the record.
 */
internal val ForwardRecord.resultText: String get() = desc
internal val ForwardRecord.reason: String get() = title
