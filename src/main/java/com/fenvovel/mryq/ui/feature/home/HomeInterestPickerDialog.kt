/*
 * Shows a modal interest picker over a dimmed scrim while holding no selection state. The caller
 * passes in the chosen names, the count and the loading/submitting flags. It receives taps through
 * onToggleInterest, onSkip and onComplete, and recomposes with the new values. The dialog derives
 * a column count and height caps from the screen configuration, then stacks a header, a capped
 * scrolling FlowRow of chips and a Skip/Complete row. Each chip reads its own width and, with the
 * label length, picks font size, padding and line count. Font scale is pinned to 1.0 inside the
 * dialog, so sp sizes here render the same as equal dp.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.fenvovel.mryq.model.TagItem

/**
 * Caps the dialog height as a fraction of screenHeightDp; on an 852dp-tall screen the cap is 852 ×
 * 0.78 = 664.56dp, and content beyond that scrolls inside the dialog's outer Column.
 */
private const val PickerMaxHeightScreenRatio = 0.78f

/** 标签网格区最多同时完整显示的行数，超出部分在网格内滚动。 */
private const val PickerVisibleGridRows = 4

/**
 * PickerAccent marks selection in three places: the selected chip's border, its text and the check
 * badge; PickerChipBorder is the unselected border, and PickerTitle serves both the heading and
 * unselected chip text.
 */
private val PickerAccent = Color(0xFFFD6D03)
private val PickerBg = Color(0xFFFFFBF7)
private val PickerTitle = Color(0xFF1A1A1A)
private val PickerSubGray = Color(0xFF999999)
private val PickerChipBorder = Color(0xFFEEEEEE)

/**
 * PickerChipHeight and PickerChipSpacing feed both the chip layout and the grid's height cap, so
 * changing either also changes how many rows fit before the grid scrolls.
 */
private val PickerIllustrationWidth = 100.dp
private val PickerIllustrationHeight = 98.dp
private val PickerChipHeight = 36.dp
private val PickerChipSpacing = 8.dp

/**
 * 首次登录兴趣选择弹窗。
 *
 * - [show] 为 false 时不渲染任何内容；
 * - 返回键和点击弹窗外区域都不会关闭弹窗，[onDismiss] 当前未被使用。
 */
@Composable
internal fun HomeInterestPickerDialog(
    show: Boolean,
    tags: List<TagItem>,
    selectedInterests: Set<String>,
    selectedCount: Int,
    maxSelection: Int,
    isLoadingTags: Boolean,
    isSubmitting: Boolean,
    onToggleInterest: (String) -> Unit,
    onSkip: () -> Unit,
    onComplete: () -> Unit,
    onDismiss: () -> Unit = {},
) {
    // Returning before any remember call drops the scroll states from composition while hidden, so
    // the next time show turns true both the dialog body and the grid start scrolled to the top.
    if (!show) return

    // Read before the CompositionLocalProvider below overrides it, so density.fontScale here is
    // the real system font scale; the column choice still reacts to large accessibility fonts even
    // though the dialog text does not.
    val density = LocalDensity.current
    // 屏幕较窄或 fontScale>=1.3 时收窄到 2 列，给文字更多横向空间
    val configuration = LocalConfiguration.current
    // Example: a 393dp-wide screen at fontScale 1.0 gets 3 columns; a 320dp-wide screen, or any
    // width at fontScale 1.3, gets 2.
    val columnCount =
        if (configuration.screenWidthDp < 340 || density.fontScale >= 1.3f) 2 else 3

    val maxDialogHeight = (configuration.screenHeightDp * PickerMaxHeightScreenRatio).dp
    // With 36dp chips, 8dp gaps and 4 rows, the grid viewport is capped at 36 × 4 + 8 × 3 = 168dp;
    // only gaps between rows are counted, matching the spacedBy arrangement in the FlowRow.
    val gridMaxHeight = PickerChipHeight * PickerVisibleGridRows +
        PickerChipSpacing * (PickerVisibleGridRows - 1)
    // Separate from the outer Column's scroll state, so scrolling the chip grid and scrolling the
    // whole dialog body move independently.
    val gridScrollState = rememberScrollState()

    // usePlatformDefaultWidth = false lets the content take the full window width instead of the
    // platform's default dialog width, which the full-size scrim Box below relies on.
    Dialog(
        // 空回调：返回键和点击弹窗外区域都不会关闭兴趣弹窗
        onDismissRequest = {},
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // 固定 fontScale=1.0f，防止系统无障碍大字体让弹窗内文字和 Chip 尺寸同步膨胀
        CompositionLocalProvider(LocalDensity provides Density(density.density, 1.0f)) {
            // Fills the window with a 50% black scrim and centres the card; the card's width is
            // the window width minus DialogSize.OuterHorizontalPadding less 4dp on each side, and
            // its height stops at maxDialogHeight.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.5f)),
                contentAlignment = Alignment.Center,
            ) {
                // 点击弹窗外区域不消费
                Box(
                    modifier = Modifier
                        .padding(horizontal = (DialogSize.OuterHorizontalPadding.value - 4).dp)
                        .fillMaxWidth()
                        .heightIn(max = maxDialogHeight)
                        .clip(RoundedCornerShape(20.dp))
                        .background(PickerBg)
                        // 内部点击不穿透到外层
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {},
                        ),
                ) {
                    // The whole body scrolls when header, grid and buttons together exceed
                    // maxDialogHeight, as on short screens; the grid nested inside also scrolls,
                    // but its own heightIn cap keeps it bounded, so the two same-direction scrolls
                    // can coexist.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = DialogSize.ContentPadding, vertical = 18.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // 标题区：顶部插图 + 白色渐变背景
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(16.dp))
                                .background(
                                    Brush.verticalGradient(
                                        listOf(Color.White.copy(alpha = 0f), Color.White),
                                    ),
                                )
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                            contentAlignment = Alignment.TopCenter,
                        ) {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(0.dp),
                            ) {
                                // ContentScale.Inside only scales the illustration down to fit 100
                                // × 98dp and never enlarges it.
                                AssetImage(
                                    fileName = "interest_m.webp",
                                    modifier = Modifier.size(
                                        width = PickerIllustrationWidth,
                                        height = PickerIllustrationHeight,
                                    ),
                                    contentScale = ContentScale.Inside,
                                )
                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    // maxLines = 1 with a pinned 18sp size keeps the title height
                                    // fixed regardless of system font settings; longer text is
                                    // clipped rather than wrapped.
                                    Text(
                                        text = AppStrings.HomeInterestPickerTitle,
                                        color = PickerTitle,
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.Medium,
                                        textAlign = TextAlign.Center,
                                        maxLines = 1,
                                    )
                                    Text(
                                        text = AppStrings.HomeInterestPickerMaxHint,
                                        color = PickerSubGray,
                                        fontSize = 14.sp,
                                        textAlign = TextAlign.Center,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }

                        // 标签网格区：可滚动，选中标签右上角显示 ✓ 徽标
                        BoxWithConstraints(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = gridMaxHeight)
                                .verticalScroll(gridScrollState),
                        ) {
                            // 固定卡片列数，按列数均分可用宽度
                            val localDensity = LocalDensity.current
                            // Computed in the overridden density; fontScale does not affect
                            // dp-to-px conversion, so this matches real screen pixels.
                            val spacingPx = with(localDensity) { PickerChipSpacing.toPx() }
                            // A row of n chips has n − 1 gaps, so only those are subtracted from
                            // the available width.
                            val totalSpacingPx = spacingPx * (columnCount - 1)
                            // Example at density 3.0 with constraints.maxWidth 900px and 3
                            // columns: gaps total 2 × 24 = 48px, and each card gets (900 − 48) / 3
                            // = 284px ≈ 94.67dp. Truncating with toInt keeps the cards plus gaps
                            // at or under the row width, so FlowRow does not push a row's last
                            // card onto the next line.
                            val cardWidthDp = with(localDensity) {
                                ((constraints.maxWidth - totalSpacingPx) / columnCount).toInt().toDp()
                            }
                            // maxItemsInEachRow forces a break after columnCount chips even when
                            // more would fit, keeping the grid at exactly columnCount columns.
                            FlowRow(
                                modifier = Modifier.fillMaxWidth(),
                                maxItemsInEachRow = columnCount,
                                horizontalArrangement = Arrangement.spacedBy(PickerChipSpacing),
                                verticalArrangement = Arrangement.spacedBy(PickerChipSpacing),
                            ) {
                                // Names are trimmed and blank ones are skipped. The trimmed string
                                // is both the key checked against selectedInterests and the value
                                // passed to onToggleInterest, so the caller must store trimmed
                                // names for chips to show as selected. Two tags with the same
                                // trimmed name render two chips sharing one selection state.
                                tags.forEach { tag ->
                                    val interest = tag.name.trim()
                                    if (interest.isNotEmpty()) {
                                        HomeInterestTagChip(
                                            label = tag.name.trim(),
                                            selected = interest in selectedInterests,
                                            onClick = { onToggleInterest(interest) },
                                            modifier = Modifier.width(cardWidthDp),
                                        )
                                    }
                                }
                            }
                        }

                        // 底部按钮行：跳过 | 完成
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            // Skip is fixed at 80dp and receives no enabled flag here, while
                            // Complete takes the remaining width through weight(1f).
                            DialogButton(
                                text = AppStrings.SkipText,
                                textColor = Color(0xFF26222B),
                                backgroundColor = Color(0xFFEAE9FF),
                                modifier = Modifier.width(80.dp),
                                horizontalSpacerWidth = 28.dp,
                                onClick = onSkip,
                            )
                            // Complete is enabled only with at least one selection and while
                            // neither tag loading nor a submission is in progress; while
                            // submitting, its label switches to the confirming text.
                            DialogButton(
                                text = if (isSubmitting) AppStrings.ConfirmingText else AppStrings.CompleteText,
                                enabled = selectedCount > 0 &&
                                    !isLoadingTags &&
                                    !isSubmitting,
                                modifier = Modifier.weight(1f),
                                onClick = onComplete,
                            )
                        }
                    }
                }
            }
        } // end CompositionLocalProvider
    }
}

/**
 * 兴趣选择弹窗的单个标签卡片。
 *
 * 设计规则：
 * - 卡片固定高度 [PickerChipHeight]，宽度由调用方通过 modifier 指定；
 * - 未选/已选使用不同的边框（灰色 vs 主色）和文字颜色；
 * - 已选时右上角展示 ✓ 徽标（橙色圆角角标）；
 * - 字号按卡片宽度和字数在 10sp–14sp 之间选择，超出部分直接裁剪不显示省略号；
 *   超过 4 字的标签在较窄卡片上最多显示 2 行。
 */
@Composable
private fun HomeInterestTagChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape instance drives both clip and border, so the stroke follows the same 8dp corners
    // that the background and ripple are clipped to.
    val shape = RoundedCornerShape(8.dp)

    // Height is fixed here while width comes from the caller's modifier; BoxWithConstraints
    // exposes that width as maxWidth so the text rules below can react to it.
    BoxWithConstraints(modifier = modifier.height(PickerChipHeight)) {
        val cardWidthDp = maxWidth
        // An empty label is treated as one character so it falls into the short-label branches.
        val charCount = label.length.coerceAtLeast(1)

        // 窄卡片水平 padding 收窄，让文字有足够横向渲染空间
        val horizontalPadding = when {
            // Example: a 94.67dp card gets 6dp padding, an 80dp card 4dp, and a 70dp card 2dp.
            cardWidthDp < 72.dp -> 2.dp
            cardWidthDp < 88.dp -> 4.dp
            else -> 6.dp
        }

        // 按卡片宽度和字数选择字号
        val tagFontSize = resolveInterestChipFontSize(
            cardWidth = cardWidthDp,
            charCount = charCount,
        )

        // 超过 4 字且卡片宽度小于 104dp 时允许 2 行，其余只显示 1 行
        val maxLinesForTag = if (charCount > 4 && cardWidthDp < 104.dp) 2 else 1

        // 去除 Android 平台默认字体的上下 padding，确保 fontSize==lineHeight 时
        // 文字在 PickerChipHeight 内垂直居中，不被 fontPadding 撑出边框
        val chipTextStyle = TextStyle(
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )

        // The chip is composed first and the badge after it, so the badge is drawn on top of the
        // chip's top-right corner.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Modifier order matters: clip precedes border, background and clickable, so the white
            // fill and the press ripple stay inside the rounded shape; a thicker 1.5dp accent
            // border marks selection.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(shape)
                    .border(
                        width = if (selected) 1.5.dp else 1.dp,
                        color = if (selected) PickerAccent else PickerChipBorder,
                        shape = shape,
                    )
                    .background(Color.White)
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                // With fontScale pinned, sp equals dp, so two lines of 13sp text with lineHeight
                // equal to fontSize take 26dp, plus 2 × 2dp padding makes 30dp, inside the 36dp
                // chip. For example, 旗袍秀/模特 (6 characters) on a 94.67dp card gets 13sp and 2
                // lines. fillMaxWidth lets TextAlign.Center centre each line across the card.
                Text(
                    text = label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = horizontalPadding, vertical = 2.dp),
                    fontSize = tagFontSize,
                    color = if (selected) PickerAccent else PickerTitle,
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    lineHeight = tagFontSize,
                    maxLines = maxLinesForTag,
                    style = chipTextStyle,
                    overflow = TextOverflow.Clip,
                )
            }

            // The badge is composed only for selected chips; its 8dp top-end radius matches the
            // chip's corner so it sits flush in that corner.
            if (selected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(16.dp)
                        .clip(
                            RoundedCornerShape(
                                topStart = 0.dp,
                                topEnd = 8.dp,
                                bottomStart = 6.dp,
                                bottomEnd = 0.dp,
                            ),
                        )
                        .background(PickerAccent),
                    contentAlignment = Alignment.Center,
                ) {
                    // A 10dp check centred in the 16dp badge leaves 3dp on each side; with a null
                    // contentDescription the icon itself adds no accessibility label.
                    Icon(
                        Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(10.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * 根据当前 Chip 实际宽度及标签字符数给出字号。
 * 卡片越窄、字数越多，字号越小，范围 10sp–14sp；
 * 宽度不小于 92dp 且不超过 4 字的标签使用 14sp。
 */
private fun resolveInterestChipFontSize(cardWidth: Dp, charCount: Int): TextUnit = when {
    // Branches are tried top to bottom and the first match wins, so each width band is split by
    // character count. Examples: 60dp gives 10sp for any label; 70dp with 5 characters gives 10sp,
    // and with 3 gives 11sp; 80dp with 4 characters gives 12sp; 94.67dp with 6 characters gives
    // 13sp, and with 2 gives 14sp.
    cardWidth < 64.dp -> 10.sp
    cardWidth < 76.dp && charCount >= 5 -> 10.sp
    cardWidth < 76.dp -> 11.sp
    cardWidth < 92.dp && charCount >= 6 -> 11.sp
    cardWidth < 92.dp && charCount >= 4 -> 12.sp
    cardWidth < 92.dp -> 13.sp
    charCount >= 7 -> 12.sp
    charCount >= 5 -> 13.sp
    else -> 14.sp
}

/**
 * At 393 × 852dp and default font scale the preview gets 3 columns and a 664.56dp height cap. The
 * 24 tags fill 8 rows, more than the 4 visible, so the grid scrolls, and 书法 shows as selected.
 */
@Preview(showBackground = true, widthDp = 393, heightDp = 852)
@Composable
private fun HomeInterestPickerDialogPreview() {
    // Each name becomes a TagItem whose other fields are fixed preview values plus an index-based
    // string and the index itself; the dialog reads only name.
    val previewTags = listOf(
        "广场舞",
        "合唱",
        "摄影",
        "象棋",
        "美食",
        "旅行",
        "健康养生",
        "公益活动",
        "手机学习",
        "看演出",
        "传承家风",
        "书法",
        "太极",
        "钓鱼",
        "旗袍秀/模特",
        "声乐",
        "绘画",
        "园艺",
        "棋牌",
        "舞蹈",
        "乐器",
        "阅读",
        "烘焙",
        "瑜伽",
    ).mapIndexed { index, name ->
        TagItem("interest", "", "", "preview_$index", 1, name, "", index, "active")
    }
    // selectedCount is passed alongside selectedInterests rather than derived from it, so the
    // preview keeps the two consistent by hand: one name, count 1.
    HomeInterestPickerDialog(
        show = true,
        tags = previewTags,
        selectedInterests = setOf("书法"),
        selectedCount = 1,
        maxSelection = 5,
        isLoadingTags = false,
        isSubmitting = false,
        onToggleInterest = {},
        onSkip = {},
        onComplete = {},
    )
}
