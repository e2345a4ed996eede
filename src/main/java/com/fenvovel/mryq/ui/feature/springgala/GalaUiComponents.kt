/*
 * Reusable Compose pieces for the Spring Gala topic page: a tag, two pill-shaped action buttons, a
 * brand footer row, and the topic header with its "my participation" card. The header stacks a
 * fixed-height banner and a white card in one Box, and the card overlaps the banner's lower edge.
 * The card content is chosen by whether a ProgramItem is passed. Both action buttons measure their
 * own width with BoxWithConstraints and shrink padding and font size when narrow or when the
 * system font scale is large. Previews render the header with and without a program item.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.DefaultImagePlaceholders
import com.fenvovel.mryq.utils.CompressImage

/**
 * Default border and text colour for the outline button, and the text colour of the status pill.
 */
internal val GalaAccent = Color(0xFFFD531D)
internal val GalaRed = Color(0xFFE53935)
internal val GalaPageBg = Color(0xFFF6F6F6)
private val GalaPillGradientEnd = Color(0xFFFDDBB2)

/** 顶部 banner 区高度（图 + 状态条 + 按钮叠加） */
private val GalaBannerHeight = 248.dp

/** 白卡叠加起点，控制与 banner 的叠压范围 */
private val GalaWhiteCardOverlapTop = 196.dp

/**
 * Small single-line white label on an orange gradient. Its corners are uneven (8dp on top-start
 * and bottom-end, 2dp on the others), which gives a slanted tab look.
 */
@Composable
internal fun GalaOfficialTag(
    text: String,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .clip(
                RoundedCornerShape(
                    topStart = 8.dp,
                    topEnd = 2.dp,
                    bottomStart = 2.dp,
                    bottomEnd = 8.dp
                )
            )
            .background(
                Brush.horizontalGradient(
                    listOf(Color(0xFFFFB74D), Color(0xFFFD6D03))
                )
            )
            .padding(horizontal = 8.dp, vertical = 3.dp)
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

/**
 * Pill-shaped outline button. The corner radius is height/2, so any height gives fully round ends,
 * and the border uses the same shape so the outline follows the clip. Text stays on one line and
 * is clipped rather than ellipsized.
 */
@Composable
internal fun GalaOutlineActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 32.dp,
    fontSize: TextUnit = 12.sp,
    borderColor: Color = GalaAccent,
    textColor: Color = GalaAccent,
    horizontalPadding: Dp = 8.dp
) {
    // BoxWithConstraints exposes maxWidth, which is the width the caller's modifier allows (for
    // example a weight or a fixed width). The branches below size the text from it.
    BoxWithConstraints(
        modifier = modifier
            .height(height)
            .clip(RoundedCornerShape(height / 2))
            .border(1.dp, borderColor, RoundedCornerShape(height / 2))
            .background(Color.White)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // fontScale is the user's system text scale; 1.2 and above counts as large here.
        val textScale = LocalDensity.current.fontScale
        // 窄按钮或大字体缩放时收紧内边距并缩小字号
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = when {
                        // Padding steps are 2dp below 72dp, 4dp below 88dp, and otherwise the
                        // caller's horizontalPadding (default 8dp), so narrow buttons keep more
                        // room for text.
                        maxWidth < 72.dp -> 2.dp
                        maxWidth < 88.dp -> 4.dp
                        else -> horizontalPadding
                    }
                ),
            color = textColor,
            fontSize = when {
                // Branch order matters, because the first match wins. Examples: 70dp at scale 1.3
                // gets 9sp (the scale rule beats the <72 rule); 70dp at scale 1.0 gets 10sp; 80dp
                // at scale 1.0 gets 11sp; 90dp at scale 1.3 gets 10sp; 90dp at scale 1.0 keeps the
                // caller's fontSize.
                maxWidth < 64.dp -> 9.sp
                maxWidth < 88.dp && textScale >= 1.2f -> 9.sp
                maxWidth < 72.dp -> 10.sp
                maxWidth < 96.dp && textScale >= 1.2f -> 10.sp
                maxWidth < 88.dp -> 11.sp
                else -> fontSize
            },
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Clip,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
        )
    }
}

/**
 * Filled version of the pill button. Shape, clickable area and text sizing match the outline
 * button, but the background is a fixed red-to-orange vertical gradient and the text is always
 * white.
 */
@Composable
internal fun GalaFilledActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 32.dp,
    fontSize: TextUnit = 12.sp,
    backgroundColor: Color = GalaAccent,
    horizontalPadding: Dp = 8.dp
) {
    BoxWithConstraints(
        modifier = modifier
            .height(height)
            .clip(RoundedCornerShape(height / 2))
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFFFD2818), Color(0xFFFD571D))
                )
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Same fontScale input as the outline button. The width and scale thresholds below repeat
        // that button's rules, so a change to one should be mirrored in the other to keep paired
        // buttons the same size.
        val textScale = LocalDensity.current.fontScale
        // 窄按钮或大字体缩放时收紧内边距并缩小字号
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = when {
                        maxWidth < 72.dp -> 2.dp
                        maxWidth < 88.dp -> 4.dp
                        else -> horizontalPadding
                    }
                ),
            color = Color.White,
            fontSize = when {
                maxWidth < 64.dp -> 9.sp
                maxWidth < 88.dp && textScale >= 1.2f -> 9.sp
                maxWidth < 72.dp -> 10.sp
                maxWidth < 96.dp && textScale >= 1.2f -> 10.sp
                maxWidth < 88.dp -> 11.sp
                else -> fontSize
            },
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Clip,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
        )
    }
}

/**
 * One-line footer with a 16dp icon from a drawable resource id and a grey label.
 */
@Composable
internal fun GalaCardBrandFooter(
    resId: Int,
    label: String,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(resId),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.width(4.dp))
        // weight(1f, fill = false) lets the label shrink and ellipsize when the row is narrow
        // without stretching to fill spare width.
        Text(
            text = label,
            modifier = Modifier.weight(1f, fill = false),
            color = Color(0xFF999999),
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
        )
    }
}

/**
 * 专题头部完整区域：
 * - 顶部 banner：背景图 + 标题图、状态 pill、说明文字与两个操作按钮
 * - 白卡与 banner 叠加，覆盖 banner 下沿，卡内展示「我的参与」
 */
@Composable
internal fun GalaTopicHeaderSection(
    countdown: Int,
    item: ProgramItem?,
    onUploadClick: () -> Unit,
    onRulesClick: () -> Unit,
    onProgramClick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Children of a Box are drawn in order, so the white card declared after the banner is painted
    // over it. With the card starting 196dp down and the banner 248dp tall, the card covers the
    // bottom 52dp of the banner.
    Box(modifier = modifier.fillMaxWidth()) {
        // 顶部 banner 区：背景图 + 标题、状态条与按钮
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(GalaBannerHeight)
        ) {
            // Background art is scaled to the full width and keeps its aspect ratio; the 248dp Box
            // bounds the area it occupies.
            Image(
                painter = painterResource(R.drawable.zt_bg),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
            // Content stacks top-down: a 62dp logo, 10dp gap, 26dp pill, 8dp gap, a one-line
            // caption, 10dp gap and 36dp buttons. With 14dp top padding and the default font
            // scale, the buttons end at about 182dp, which is above the card edge at 196dp.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(GalaBannerHeight)
                    .padding(start = 12.dp, top = 14.dp, end = 12.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.Top
            ) {
                // ===== LOGO 文字（高 62dp），下方留 10dp =====
                Image(
                    painter = painterResource(R.drawable.zt_text),
                    contentDescription = "全国社区春晚",
                    modifier = Modifier.height(62.dp),
                    contentScale = ContentScale.Fit
                )
                Spacer(Modifier.height(10.dp))
                // countdown is passed through, but the pill always shows fixed text.
                GalaStatusCountdownPill(countdown)
                Spacer(Modifier.height(8.dp))
                // 固定文案
                Text(
                    text = "看节目、传作品、参与评选，都在这里",
                    color = Color.White,
                    fontSize = 14.sp,
                    lineHeight = 16.sp
                )
                Spacer(Modifier.height(10.dp))

                // Two weighted buttons split the row equally. At a 360dp screen width: 360 - 24
                // padding - 10 gap = 326, so each is 163dp. That is above every shrink threshold,
                // so both keep 13sp and 8dp padding.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The call reads the header's onUploadClick; the button itself paints its own
                    // fixed gradient.
                    GalaFilledActionButton(
                        text = "我要上传节目",
                        onClick = onUploadClick,
                        modifier = Modifier.weight(1f),
                        height = 36.dp,
                        fontSize = 13.sp,
                        backgroundColor = GalaRed
                    )
                    GalaOutlineActionButton(
                        text = "查看赛程与规则",
                        onClick = onRulesClick,
                        modifier = Modifier.weight(1f),
                        height = 36.dp,
                        fontSize = 13.sp,
                        borderColor = GalaAccent,
                        textColor = GalaAccent
                    )
                }
            }
        }

        // 白卡与 banner 叠加，向上覆盖 banner 下沿
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = GalaWhiteCardOverlapTop)
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(Color.White)
                .padding(16.dp)
        ) {
            Text(
                text = "我的参与",
                color = Color(0xFF1A1A1A),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))
            // item and the click callback are forwarded unchanged; null selects the "not uploaded
            // yet" state.
            GalaMyParticipationRow(item, onProgramClick)
        }
    }
}

/** 状态 pill（图标 + 粗体文案） */
@Composable
private fun GalaStatusCountdownPill(countdown: Int) {
    // Fixed 26dp-high row with a white-to-peach vertical gradient. RoundedCornerShape(7) is a
    // percentage of the smaller side, so the corners are about 1.8dp on the 26dp height.
    Row(
        modifier = Modifier
            .height(26.dp)
            .clip(RoundedCornerShape(7))
            .background(
                Brush.verticalGradient(
                    listOf(Color.White, GalaPillGradientEnd)
                )
            )
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Image(
            painter = painterResource(R.drawable.zt_huo),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            contentScale = ContentScale.Fit
        )
        Text(
            text = "上传节目立即参与评选",
            color = GalaAccent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

/**
 * Bordered card with a thumbnail and texts that switch on item: null shows a placeholder image and
 * an upload prompt, non-null shows the item's cover and a button that opens it.
 */
@Composable
internal fun GalaMyParticipationRow(item: ProgramItem?, onProgramClick: (String) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFEEEEEE))
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            // 缩略图固定尺寸；点击由「查看我的参赛作品」按钮承载
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                // One fixed 115x75dp rounded-clip modifier serves both branches, so the layout
                // does not shift between the empty and filled states.
                val thumbModifier = Modifier
                    .size(width = 115.dp, height = 75.dp)
                    .clip(RoundedCornerShape(8.dp))
                if (item != null) {
                    // The model is the cover_image URL when it is non-blank; otherwise it is the
                    // URL built by CompressImage from video_url. The default cover appears while
                    // loading and if the load fails.
                    AsyncImage(
                        model = item.cover_image.takeIf { it.isNotBlank() }
                            ?: CompressImage.springProgramCOSVideoThumbnailURL(item.video_url),
                        contentDescription = item.title,
                        modifier = thumbModifier,
                        placeholder = painterResource(DefaultImagePlaceholders.cover),
                        error = painterResource(DefaultImagePlaceholders.cover),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // With no item there is nothing to load, so the placeholder is drawn directly
                    // and has no click handler.
                    Image(
                        painter = painterResource(DefaultImagePlaceholders.cover),
                        contentDescription = null,
                        modifier = thumbModifier,
                        contentScale = ContentScale.Crop
                    )
                }
                Spacer(Modifier.width(12.dp))
                // 右侧文案列
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    // Up to two lines, then ellipsized, so long text cannot push the button out of
                    // the 75dp-high thumbnail row's rhythm.
                    Text(
                        text = if (item != null) "您的作品正在评选中" else "您还没有上传节目",
                        color = Color(0xFF1A1A1A),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = if (item != null)
                            "分享作品获得更多关注和点赞、转发"
                        else
                            "上传作品参加评选,点赞越高人气越高",
                        color = Color(0xFF999999),
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // 按钮放在右侧文案区末尾
                    if (item != null) {
                        Spacer(Modifier.height(10.dp))
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.CenterEnd
                        ) {
                            // At a fixed 120dp the button passes every shrink threshold, so it
                            // keeps 12sp and 8dp padding at any font scale. The lambda reads
                            // item.id, which the enclosing null check has already made non-null.
                            GalaOutlineActionButton(
                                text = "查看我的参赛作品",
                                onClick = { onProgramClick(item.id) },
                                modifier = Modifier.width(120.dp),
                                height = 32.dp,
                                fontSize = 12.sp,
                                borderColor = GalaAccent,
                                textColor = GalaAccent
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the pill on the red page colour so the white-to-peach gradient is visible.
 */
@Preview(name = "GalaStatusCountdownPill", showBackground = true, locale = "zh-rCN")
@Composable
private fun GalaStatusCountdownPillPreview() {
    Box(modifier = Modifier.fillMaxWidth().background(GalaRed).padding(16.dp)) {
        GalaStatusCountdownPill(countdown = 108)
    }
}

/**
 * Renders the header beneath the shared navigation bar at 360dp, in the empty state.
 */
@Preview(name = "GalaTopicHeaderWithNav", showBackground = true, widthDp = 360, locale = "zh-rCN")
@Composable
private fun GalaTopicHeaderWithNavPreview() {
    Column(modifier = Modifier.background(Color.White)) {
        CommonNavBar("社区春晚", {})
        GalaTopicHeaderSection(
            countdown = 73,
            item = null,
            onUploadClick = {},
            onRulesClick = {},
            onProgramClick = {}
        )
    }
}

@Preview(name = "GalaTopicHeaderSection", showBackground = true, widthDp = 360, locale = "zh-rCN")
@Composable
private fun GalaTopicHeaderSectionPreview() {
    // Empty state with no program, which shows the upload prompt and no "view my entry" button.
    GalaTopicHeaderSection(
        countdown = 108,
        item = null,
        onUploadClick = {},
        onRulesClick = {},
        onProgramClick = {}
    )
}

@Preview(name = "GalaTopicHeaderWithProgram", showBackground = true, widthDp = 360, locale = "zh-rCN")
@Composable
private fun GalaTopicHeaderSectionWithProgramPreview() {
    // A non-null item switches the card to the "in review" texts and shows the view button. The id
    // is what onProgramClick would receive.
    val preview = ProgramItem(
        id = "preview-program",
        title = "彝族舞《宋金不夜城》齐舞表演",
        description = "",
        created_at = "2026-06-11T10:00:00+08:00"
    )
    GalaTopicHeaderSection(
        countdown = 73,
        item = preview,
        onUploadClick = {},
        onRulesClick = {},
        onProgramClick = {}
    )
}

/**
 * Banner-only layout with no buttons or card: 16dp side padding, a 48dp-high logo limited to 82%
 * of the width, and a 12sp caption.
 */
@Preview(name = "GalaTopicBannerArea", showBackground = true, widthDp = 360, locale = "zh-rCN")
@Composable
private fun GalaTopicBannerAreaPreview() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(GalaBannerHeight)
    ) {
        Image(
            painter = painterResource(R.drawable.zt_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(GalaBannerHeight)
                .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 16.dp)
        ) {
            Image(
                painter = painterResource(R.drawable.zt_text),
                contentDescription = "全国社区春晚",
                modifier = Modifier
                    .fillMaxWidth(0.82f)
                    .height(48.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.height(10.dp))
            GalaStatusCountdownPill(countdown = 73)
            Spacer(Modifier.height(8.dp))
            Text(
                text = "看节目、传作品、参与评选，都在这里",
                color = Color.White,
                fontSize = 12.sp,
                lineHeight = 16.sp
            )
        }
    }
}
