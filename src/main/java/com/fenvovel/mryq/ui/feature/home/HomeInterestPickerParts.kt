/*
 * Holds the fixed texts, dialog sizes, an asset image loader and the bottom button used by the
 * home interest-picker dialog. AssetImage turns a path relative to the assets folder into an asset
 * URI and hands it to Coil. DialogButton draws a pill whose look and clickability both follow
 * enabled, so a disabled button is dimmed and ignores taps.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** 兴趣选择弹窗的文案。 */
internal object AppStrings {
    const val HomeInterestPickerTitle = "选择你感兴趣的内容"
    const val HomeInterestPickerMaxHint = "为你推荐更合适的活动和同好"
    const val SkipText = "跳过"
    const val CompleteText = "完成"
    const val ConfirmingText = "提交中…"
}

/** 弹窗尺寸。 */
internal object DialogSize {
    val OuterHorizontalPadding: Dp = 24.dp
    val ContentPadding: Dp = 16.dp
}

/** 显示 assets 下的图片（file:///android_asset/…）。 */
@Composable
internal fun AssetImage(
    fileName: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    AsyncImage(
        model = "file:///android_asset/$fileName",
        contentDescription = null,
        contentScale = contentScale,
        modifier = modifier,
    )
}

/**
 * 弹窗底部按钮。horizontalSpacerWidth 是文字两侧各留的空白；不可用时按钮变灰且不响应点击。
 */
@Composable
internal fun DialogButton(
    text: String,
    modifier: Modifier = Modifier,
    textColor: Color = Color.White,
    backgroundColor: Color = Color(0xFF6C5CE7),
    horizontalSpacerWidth: Dp = 0.dp,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Disabled keeps the same colour at 40% alpha and turns off clickable. horizontalSpacerWidth
    // is halved per side, so 20.dp gives 10dp of padding left and right.
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(if (enabled) backgroundColor else backgroundColor.copy(alpha = 0.4f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = horizontalSpacerWidth / 2),
        contentAlignment = Alignment.Center,
    ) {
        // The text is kept to one line, so a long label is cut rather than making the 44dp button
        // taller.
        Text(text = text, color = textColor, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
