/*
 * Builds the app theme: picks a dynamic or fixed color scheme from dark mode and API level, then
 * replaces its primary with brand orange. The result goes to MaterialTheme inside a
 * CompositionLocalProvider. That provider disables click indication and ripple, sets orange
 * text-selection colors and supplies a density whose font scale is fixed at 1. Content therefore
 * sees text sizes that ignore the system font-size setting.
 */
package com.fenvovel.mryq.ui.theme

import android.os.Build
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.fenvovel.mryq.utils.FontScaleContext

private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80
)

private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

/**
 * Passing dynamicColor = false always uses the fixed schemes; either way primary ends up orange.
 */
@Composable
fun SilverHairTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // 动态配色：默认开启，仅在 Android 12 及以上生效
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    // Dynamic schemes need Android 12 (API S); below it the fixed schemes are used even when
    // dynamicColor is true.
    val colorScheme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val context = LocalContext.current
        if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        if (darkTheme) DarkColorScheme else LightColorScheme
    }

    // 将品牌橙色注入 primary，使 TextButton / ButtonDefaults 等 Material3 组件使用品牌橙色；
    // 并统一 textSelectionColors，使文字选择手柄与光标呈现品牌橙色
    val brandColorScheme = colorScheme.copy(primary = BrandOrange, onPrimary = Color.White)
    // Handles use solid orange; the selection background uses 25% alpha so highlighted text stays
    // readable.
    val selectionColors = TextSelectionColors(
        handleColor = BrandOrange,
        backgroundColor = BrandOrange.copy(alpha = 0.25f)
    )

    // ── 锁定字体缩放 ────────────────────────────────────────
    // 副作用：自定义 sp 字号（AppFontSize）也不再响应系统字体设置，整个 app 视觉统一。
    val ctx = LocalContext.current
    // With fontScale 1.0, one sp converts to the same pixels as one dp, so 16.sp keeps one size
    // whatever the system font setting.
    CompositionLocalProvider(
        // 全局关闭点击指示效果
        LocalIndication provides NoIndication,
        // 置空 ripple 配置，禁用 Material 组件的 ripple
        LocalRippleConfiguration provides null,
        LocalTextSelectionColors provides selectionColors,
        // 统一注入稳定密度，字号缩放固定为 1
        LocalDensity provides Density(
            density = FontScaleContext.stableDensityFactor(ctx),
            fontScale = 1.0f
        )
    ) {
        // Receives brandColorScheme rather than colorScheme, so the orange primary reaches
        // Material components.
        MaterialTheme(
            colorScheme = brandColorScheme,
            typography = Typography,
            content = content
        )
    }
}
