/*
 * Turns a raw activity draft into a review screen. Plain helper functions convert draft strings
 * (times, fees, addresses, participant counts) into display labels and a suggested flow timeline.
 * Composables then show those labels as a column of cards, with a bottom bar holding the preview
 * and publish buttons. The caller computes the labels with the format/build helpers and passes
 * them into PublishActivityDraftReviewContent, which only displays what it receives and sends each
 * card's edit button back through its own callback. That composable holds one image-preview state:
 * thumbnails open it, and an overlay drawn above the card column displays it.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.components.FeedImagePreviewOverlay
import com.fenvovel.mryq.ui.components.rememberFeedImagePreviewState
import com.fenvovel.mryq.utils.DateUtils
import com.fenvovel.mryq.utils.formatActivityTextForDisplay
import com.fenvovel.mryq.utils.parseActivityTextLines
import java.util.Calendar

/**
 * 基于活动时间生成流程时间轴。
 */
fun buildDraftFlowSteps(
    startTime: String,
    endTime: String,
    activityTitle: String = ""
): List<DraftFlowStep> {
    // If the start time cannot be parsed, no steps are built at all, and the flow card then shows
    // its clickable "add flow" prompt instead of a timeline.
    val start = DateUtils.parseActivityDateTime(startTime) ?: return emptyList()
    // A missing or unparseable end falls back to a copy of start, so the steps based on the end
    // time land on the start time. The copy keeps start and end as separate Calendar objects.
    val end = DateUtils.parseActivityDateTime(endTime) ?: start.clone() as Calendar
    val timeFormat = DateUtils.chinaDateTimeFormat("HH:mm")
    // A blank or whitespace-only title gives the middle step a default title; otherwise the
    // trimmed title becomes that step's title.
    val theme = activityTitle.trim().ifBlank { "活动进行" }
    // Duration is counted in whole minutes and floored at 30, so a zero or negative span (end
    // before start, or end falling back to start) counts as 30 minutes and takes the short
    // template. For example, 09:00–09:45 gives 45 and the short template; 09:00–11:00 gives 120
    // and the long one.
    val durationMinutes = ((end.timeInMillis - start.timeInMillis) / 60000L).toInt().coerceAtLeast(30)

    // Returns a shifted copy and leaves the receiver unchanged, so start and end can each be
    // offset several times without drifting.
    fun Calendar.offsetMinutes(minutes: Int): Calendar {
        return (clone() as Calendar).apply { add(Calendar.MINUTE, minutes) }
    }

    fun Calendar.formatHm(): String = timeFormat.format(time)

    // The short template (60 minutes or less) for 14:00–15:00 gives 14:00, 14:10, 15:00. The long
    // template for 14:00–16:00 gives 14:00, 14:10, 14:20 (theme step), 15:30, 16:00. At 61 minutes
    // (14:00–15:01) the sharing step falls at 14:31, just after the theme step.
    return when {
        durationMinutes <= 60 -> listOf(
            DraftFlowStep(start.formatHm(), "签到集合", "参与者签到入场"),
            DraftFlowStep(start.offsetMinutes(10).formatHm(), "活动说明", "介绍活动规则及注意事项"),
            DraftFlowStep(end.formatHm(), "活动结束", "合影留念，自由交流")
        )
        else -> listOf(
            DraftFlowStep(start.formatHm(), "签到集合", "参与者签到入场"),
            DraftFlowStep(start.offsetMinutes(10).formatHm(), "活动说明", "介绍活动规则及注意事项"),
            DraftFlowStep(start.offsetMinutes(20).formatHm(), theme, "按计划开展活动内容"),
            DraftFlowStep(end.offsetMinutes(-30).formatHm(), "交流分享", "活动心得交流"),
            DraftFlowStep(end.formatHm(), "活动结束", "合影留念，自由交流")
        )
    }
}

/** 报名费用摘要（免费/定价展示） */
fun formatDraftRegistrationPriceLabel(feeStr: String, feeDescription: String = ""): String {
    // Fee text that is blank or not a number parses to null, and the next line treats it as free.
    val fee = feeStr.trim().toDoubleOrNull()
    // A description containing 免费 wins over any numeric fee. Positive fees are truncated, not
    // rounded: "25.8" shows as ¥25 and "0.5" as ¥0.
    if (feeDescription.contains("免费") || fee == null || fee <= 0.0) return "免费"
    return "¥${fee.toInt()}"
}

/** 报名规则摘要（先到先得 / 审核通过） */
fun formatDraftRegistrationRuleLabel(feeDescription: String): String {
    // 审核 is checked first, so a description that mentions both keywords gives 审核通过. Anything
    // without either keyword also ends up as 先到先得.
    return when {
        feeDescription.contains("审核") -> "审核通过"
        feeDescription.contains("先到先得") -> "先到先得"
        else -> "先到先得"
    }
}

/**
 * Reads the participant limit from the edited text. Blank or non-numeric text keeps the fallback,
 * with a negative fallback clamped to 0, but a typed negative such as "-5" parses and is kept as
 * is. Requirements are cleared and feeStr is set to "0" whatever the input.
 */
fun parseDraftRegistrationEdits(
    participantsText: String,
    fallbackMaxParticipants: Int = 0,
    existingFeeDescription: String = ""
): DraftRegistrationEditResult {
    val max = participantsText.trim().toIntOrNull() ?: fallbackMaxParticipants.coerceAtLeast(0)
    // A blank existing description becomes 免费, which the price and summary helpers then read as
    // free.
    val feeDescription = existingFeeDescription.trim().ifBlank { "免费" }
    return DraftRegistrationEditResult(
        requirements = "",
        maxParticipants = max,
        feeStr = "0",
        feeDescription = feeDescription
    )
}

/** 时间地点卡片用：起止时段 */
fun formatDraftReviewTimeRange(startTime: String, endTime: String): String {
    // Delegates entirely to DateUtils, so the format and the handling of blank or bad times follow
    // that helper.
    return DateUtils.formatActivityDisplayTimeRange(startTime, endTime)
}

/**
 * Blank input returns "", which makes the content card skip the deadline line.
 */
fun formatDraftReviewDeadline(deadlineTime: String): String {
    if (deadlineTime.isBlank()) return ""
    // If the formatter cannot render the deadline, the raw string is shown without the 报名截止
    // prefix.
    val display = DateUtils.formatActivityDisplayDeadline(deadlineTime)
    if (display.isBlank()) return deadlineTime
    return "报名截止 $display"
}

/** 地点卡片主标题：优先地址名称，为空时用地址；详细地址与主标题相同时不再展示 */
fun buildDraftReviewLocationLabels(
    locationName: String,
    locationAddress: String,
    detailAddress: String
): Pair<String, String> {
    // The name is preferred; a blank name falls back to the trimmed address. Both blank gives "",
    // and the card then shows its "location pending" text.
    val primary = locationName.trim().ifBlank { locationAddress.trim() }
    // The detail line is dropped when it is blank or equals the primary label after trimming. For
    // example, a blank name with address "X" and detail "X" returns ("X", "").
    val secondary = detailAddress.trim().takeIf { it.isNotBlank() && it != primary }
    return primary to (secondary ?: "")
}

/** 报名卡片摘要：限N人 / 收费 / 报名规则 */
fun buildDraftRegistrationSummary(
    maxParticipants: Int,
    feeStr: String,
    feeDescription: String,
    registrationRequirements: String = ""
): String {
    // Zero or a negative limit means no cap, so 人数待定 is shown instead of a count.
    val limitLabel = if (maxParticipants > 0) "限${maxParticipants}人" else "人数待定"
    val numericFee = feeStr.toDoubleOrNull()
    // The branches are tried in order: the free keyword or a fee of exactly 0.0; a positive fee,
    // truncated; a negative or non-numeric fee with a description, which shows the description's
    // first trimmed line (feeStr "abc" with "AA制\n..." gives "AA制"); otherwise 费用待定.
    val priceLabel = when {
        feeDescription.contains("免费") || numericFee == 0.0 -> "免费"
        numericFee != null && numericFee > 0 -> "¥${numericFee.toInt()}"
        feeDescription.isNotBlank() -> feeDescription.lines().first().trim()
        else -> "费用待定"
    }
    // Uses the same keyword priority as formatDraftRegistrationRuleLabel, so the summary and the
    // separate rule label always agree.
    val ruleLabel = when {
        feeDescription.contains("审核") -> "审核通过"
        feeDescription.contains("先到先得") -> "先到先得"
        else -> "先到先得"
    }
    // The list has one element, so the result is a single line such as "限20人 / 免费 / 先到先得".
    return listOf("$limitLabel / $priceLabel / $ruleLabel").joinToString("\n")
}

/** 报名要求补充文案：去掉人数限制及首尾分隔符 */
private fun buildDraftRegistrationRequirementLabel(
    registrationRequirements: String,
    maxParticipants: Int
): String {
    val raw = registrationRequirements.trim()
    if (raw.isBlank()) return ""
    var text = raw
    if (maxParticipants > 0) {
        text = text.replace(Regex("限$maxParticipants" + "人"), "").trim()
    }
    text = text.replace(Regex("限\\d+人"), "").trim()
    return text.trim(' ', '/', '、', '；', ';', '，', ',', '\n')
}

/** 草稿整理中的加载状态 */
@Composable
fun PublishActivityDraftReviewLoading(modifier: Modifier = Modifier) {
    // The spinner and message stay centered inside whatever size the caller's modifier gives the
    // Box.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(
                modifier = Modifier.size(36.dp),
                color = Color(0xFFFD6D03),
                strokeWidth = 3.dp
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "活动助手正在整理草稿...",
                color = Color(0xFF666666),
                fontSize = 15.sp
            )
        }
    }
}

/**
 * Shows the review cards in a fixed order: banner, type, content, time and location, flow,
 * registration, then notes. Each card's action button calls its own edit callback, and blank
 * labels fall back to placeholder texts.
 */
@Composable
fun PublishActivityDraftReviewContent(
    activityTypeLabel: String,
    title: String,
    description: String,
    images: List<String>,
    imageOrigins: Set<String> = emptySet(),
    onAddImage: () -> Unit,
    timeRangeLabel: String,
    deadlineLabel: String,
    locationMainLabel: String,
    locationDetailLabel: String,
    flowSteps: List<DraftFlowStep>,
    registrationSummary: String,
    notes: String,
    onEditType: () -> Unit,
    onEditContent: () -> Unit,
    onEditTimeLocation: () -> Unit,
    onEditFlow: () -> Unit,
    onEditRegistration: () -> Unit,
    modifier: Modifier = Modifier
) {
    /** 全屏查看图片 */
    val previewImageState = rememberFeedImagePreviewState()
    // The Box stacks the preview overlay over the scrolling card column. The overlay is declared
    // last so it draws on top.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            DraftCompletedBanner()

            // The badge text "AI识别" is matched exactly inside DraftReviewCard to pick its AI badge
            // colours.
            DraftReviewCard(
                iconRes = R.drawable.fbhd_t,
                title = "活动类型",
                titleBadge = "AI识别",
                actionText = "修改",
                onActionClick = onEditType
            ) {
                Text(
                    text = activityTypeLabel.ifBlank { "未识别活动类型" },
                    color = Color(0xFF1A1A1A),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            DraftReviewCard(
                iconRes = R.drawable.fbhd_t,
                title = "活动内容",
                actionText = "编辑",
                onActionClick = onEditContent
            ) {
                // The title is shown as given, with no placeholder, unlike the type and time
                // labels.
                Text(
                    text = title,
                    color = Color(0xFF1A1A1A),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
                if (description.isNotBlank()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = description,
                        color = Color(0xFF666666),
                        fontSize = 13.sp,
                        lineHeight = 20.sp
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each thumbnail opens the shared preview on the full image list at its own
                    // index. The system badge is shown when that exact URL is in imageOrigins.
                    images.forEachIndexed { index, imageUrl ->
                        DraftActivityImageThumbnail(
                            imageUrl = imageUrl,
                            showSystemBadge = imageUrl in imageOrigins,
                            onClick = { previewImageState.show(images, index) }
                        )
                    }
                    // The add tile is always placed after the thumbnails, so it appears even when
                    // there are no images, and the row scrolls sideways once tiles overflow.
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFFF5F5F5))
                            .clickable(onClick = onAddImage),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "+",
                            color = Color(0xFF999999),
                            fontSize = 24.sp
                        )
                    }
                }
            }

            DraftReviewCard(
                iconRes = R.drawable.fbhd_time,
                title = "时间地点",
                actionText = "编辑",
                onActionClick = onEditTimeLocation
            ) {
                // Uses the formatted range from formatDraftReviewTimeRange; an empty result shows
                // the "time to be added" prompt.
                Text(
                    text = timeRangeLabel.ifBlank { "待补充活动时间" },
                    color = Color(0xFF1A1A1A),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
                if (deadlineLabel.isNotBlank()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = deadlineLabel,
                        color = Color(0xFF666666),
                        fontSize = 13.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = locationMainLabel.ifBlank { "地点待定" },
                    color = Color(0xFF666666),
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                if (locationDetailLabel.isNotBlank()) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = locationDetailLabel,
                        color = Color(0xFF666666),
                        fontSize = 13.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            DraftReviewCard(
                iconRes = R.drawable.fbhd_t,
                title = "活动流程",
                actionText = "编辑",
                onActionClick = onEditFlow
            ) {
                // An empty flow (for example, when buildDraftFlowSteps could not parse the start)
                // shows a prompt that is itself clickable and opens the same flow editor.
                if (flowSteps.isEmpty()) {
                    Text(
                        text = "点击编辑添加活动流程",
                        color = Color(0xFF999999),
                        fontSize = 13.sp,
                        modifier = Modifier.clickable { onEditFlow() }
                    )
                } else {
                    ActivityFlowTimeline(steps = flowSteps)
                }
            }

            DraftReviewCard(
                iconRes = R.drawable.bmyfy,
                title = "报名与费用",
                actionText = "编辑",
                onActionClick = onEditRegistration
            ) {
                // The summary is shown as passed in, so text from buildDraftRegistrationSummary
                // appears as its single line.
                Text(
                    text = registrationSummary,
                    color = Color(0xFF1A1A1A),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // The notes card emits nothing when no lines are parsed, so no empty card or extra gap
            // appears in the column.
            DraftReviewNotesCard(notes = notes)

            Spacer(modifier = Modifier.height(8.dp))
        }
        // Shares previewImageState with the thumbnails above, which is how a tap in the card
        // column opens the full-screen view.
        FeedImagePreviewOverlay(state = previewImageState)
    }
}

/** 注意事项 */
@Composable
private fun DraftReviewNotesCard(notes: String) {
    // Parsing runs again only when notes changes, not on every recomposition.
    val paragraphs = remember(notes) {
        parseActivityTextLines(formatActivityTextForDisplay(notes))
    }
    if (paragraphs.isEmpty()) return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color.White
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 14.dp)) {
            Text(
                text = "注意事项",
                color = Color(0xFF1A1A1A),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The 10dp gap goes only between paragraphs, never before the first one.
            paragraphs.forEachIndexed { index, line ->
                if (index > 0) Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = line,
                    color = Color(0xFF666666),
                    fontSize = 13.sp,
                    lineHeight = 20.sp
                )
            }
        }
    }
}

@Composable
fun PublishActivityDraftReviewBottomBar(
    bottomPadding: Dp,
    isPublishing: Boolean,
    onPreview: () -> Unit,
    onPublish: () -> Unit
) {
    val orange = Color(0xFFFD6D03)
    // Weights of 1 to 1.6 split the width left after padding and the 12dp gap. On a 360dp screen,
    // 360 − 32 − 12 = 316dp gives about 121.5dp for preview and 194.5dp for publish.
    val primaryRatio = 1.6f
    val secondaryRatio = 1f
    val buttonCorner = RoundedCornerShape(6.dp)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = Color.White,
        shadowElevation = 8.dp
    ) {
        // Padding comes before height in the chain, so the buttons themselves are 48dp tall, and
        // the top 12dp and bottomPadding are added around them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = bottomPadding)
                .height(48.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Surface(
                onClick = onPreview,
                modifier = Modifier
                    .weight(secondaryRatio)
                    .fillMaxSize(),
                shape = buttonCorner,
                color = Color.White,
                border = BorderStroke(1.dp, Color(0xFFE0E0E0))
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = "预览",
                        color = Color(0xFF1A1A1A),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            // Disabling the surface while isPublishing is true ignores further taps, and the label
            // switches to 发布中....
            Surface(
                onClick = onPublish,
                enabled = !isPublishing,
                modifier = Modifier
                    .weight(primaryRatio)
                    .fillMaxSize(),
                shape = buttonCorner,
                color = Color.Transparent
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(orange, buttonCorner),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = if (isPublishing) "发布中..." else "立即发布",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

@Composable
private fun DraftCompletedBanner() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFFEFFAF3),
        border = BorderStroke(1.dp, Color(0xFFB8E6C8))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .background(Color(0xFF4CAF50), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(10.dp),
                    tint = Color.White
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            Column {
                Text(
                    text = "发布信息草稿已填充完成",
                    color = Color(0xFF1A1A1A),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = "请检查并完善以下信息后发布",
                    color = Color(0xFF666666),
                    fontSize = 12.sp
                )
            }
        }
    }
}

/** 活动内容区配图缩略图 */
@Composable
fun DraftActivityImageThumbnail(
    imageUrl: String,
    /** 缩略图固定 72dp */
    modifier: Modifier = Modifier,
    /** 是否显示左上角「系统示意图」角标 */
    showSystemBadge: Boolean = false,
    /** 是否显示右上角删除按钮 */
    showDeleteButton: Boolean = false,
    onClick: () -> Unit = {},
    onDelete: () -> Unit = {}
) {
    // Size is applied after the caller's modifier, so the tile keeps a 72dp size whatever modifier
    // is passed in.
    Box(modifier = modifier.size(72.dp), contentAlignment = Alignment.TopStart) {
        // Clip comes before clickable, so the tap ripple stays inside the rounded corners. Crop
        // fills the square whatever the image's aspect ratio.
        Image(
            painter = rememberAsyncImagePainter(imageUrl),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onClick),
            contentScale = androidx.compose.ui.layout.ContentScale.Crop
        )
        // Declared after the image so the badge draws over its top-left corner.
        if (showSystemBadge) {
            DraftSystemSchematicBadge(modifier = Modifier.align(Alignment.TopStart))
        }
        if (showDeleteButton) {
            // The delete control sits in the top-end corner above the image, with a 2dp inset and
            // a translucent dark circle behind the icon.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(2.dp)
                    .size(16.dp)
                    .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                    .clickable(onClick = onDelete),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "删除",
                    modifier = Modifier.size(10.dp),
                    tint = Color.White
                )
            }
        }
    }
}

/** 缩略图左上角「系统示意图」角标 */
@Composable
private fun DraftSystemSchematicBadge(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(topStart = 8.dp, bottomEnd = 4.dp))
            .background(Color(0xFF4A90E2))
            .padding(horizontal = 4.dp, vertical = 1.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = "系统示意图",
            color = Color.White,
            fontSize = 8.sp,
            lineHeight = 10.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
    }
}

/**
 * Card frame with a header row (icon, title, optional badge, action pill), a divider, and the
 * caller's content slot. Every caller in this file leaves useTintedIcon at its default, so icons
 * are drawn as plain images.
 */
@Composable
private fun DraftReviewCard(
    iconRes: Int,
    title: String,
    titleBadge: String? = null,
    actionText: String,
    useTintedIcon: Boolean = false,
    iconTint: Color = Color(0xFFFD6D03),
    onActionClick: () -> Unit,
    content: @Composable () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color.White
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                DraftReviewCardIcon(
                    iconRes = iconRes,
                    useTintedIcon = useTintedIcon,
                    iconTint = iconTint
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = title,
                    color = Color(0xFF1A1A1A),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
                if (!titleBadge.isNullOrBlank()) {
                    Spacer(modifier = Modifier.width(6.dp))
                    // Only the exact text "AI识别" gets the AI colours; any other non-blank badge
                    // gets the orange style.
                    val isAiBadge = titleBadge == "AI识别"
                    Text(
                        text = titleBadge,
                        modifier = Modifier
                            .background(
                                if (isAiBadge) Color(0xFFE8F5E9) else Color(0xFFFFF0E8),
                                RoundedCornerShape(4.dp)
                            )
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = if (isAiBadge) Color(0xFF4CAF50) else Color(0xFFFD6D03),
                        fontSize = 10.sp
                    )
                }
                // The weighted spacer takes all spare width, which pushes the action pill to the
                // end of the header.
                Spacer(modifier = Modifier.weight(1f))
                DraftReviewActionButton(
                    text = actionText,
                    onClick = onActionClick
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            HorizontalDivider(thickness = 1.dp, color = Color(0xFFF5F5F5))
            Spacer(modifier = Modifier.height(12.dp))
            content()
        }
    }
}

/** 卡片标题图标：useTintedIcon 时加浅色底并着色，否则直接绘制位图 */
@Composable
private fun DraftReviewCardIcon(
    iconRes: Int,
    useTintedIcon: Boolean,
    iconTint: Color
) {
    // The tinted path draws the icon at 14dp on a 12%-alpha tint square. The plain path draws the
    // drawable at 22dp with its own colours.
    if (useTintedIcon) {
        Box(
            modifier = Modifier
                .size(22.dp)
                .background(iconTint.copy(alpha = 0.12f), RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = iconTint
            )
        }
    } else {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            contentScale = androidx.compose.ui.layout.ContentScale.Fit
        )
    }
}

@Composable
private fun DraftReviewActionButton(
    text: String,
    onClick: () -> Unit
) {
    val orange = Color(0xFFFD6D03)
    // A transparent pill with an orange outline; the whole pill is the click target for onClick.
    Surface(
        onClick = onClick,
        modifier = Modifier.defaultMinSize(minHeight = 1.dp),
        shape = RoundedCornerShape(11.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, orange)
    ) {
        Row(
            modifier = Modifier.padding(start = 8.dp, end = 2.dp, top = 1.dp, bottom = 1.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = text,
                color = orange,
                fontSize = 11.sp,
                lineHeight = 11.sp,
                fontWeight = FontWeight.Medium
            )
            Icon(
                imageVector = Icons.Default.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = orange
            )
        }
    }
}

/**
 * 活动流程纵向时间轴
 */
@Composable
fun ActivityFlowTimeline(steps: List<DraftFlowStep>) {
    // An empty list draws nothing, so callers may pass the result of buildDraftFlowSteps directly.
    if (steps.isEmpty()) return
    val orange = Color(0xFFFD6D03)
    val dotSize = 7.dp
    val dotBorder = 1.5.dp
    // Each Row is as tall as its taller column, so the rail segment also sets the spacing: 20 + 12
    // = 32dp to the next dot without a description, and 20 + 12 + 18 = 50dp with one. This holds
    // while the text column is no taller than the rail.
    val railWidth = 12.dp
    val timeColWidth = 52.dp
    val stepRowHeight = 20.dp
    val segmentGap = 12.dp
    val descGap = 18.dp

    Column {
        steps.forEachIndexed { index, step ->
            val isLast = index == steps.lastIndex
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.width(railWidth),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The dot is centered in a box the same height as the time/title row, which
                    // keeps it level with the time text.
                    Box(
                        modifier = Modifier.height(stepRowHeight),
                        contentAlignment = Alignment.Center
                    ) {
                        Box(
                            modifier = Modifier
                                .size(dotSize)
                                .background(Color.White, CircleShape)
                                .border(dotBorder, orange, CircleShape)
                        )
                    }
                    if (!isLast) {
                        val lineHeight = segmentGap +
                            if (step.description.isNotBlank()) descGap else 0.dp
                        Box(
                            modifier = Modifier
                                .width(1.dp)
                                .height(lineHeight)
                                .background(orange)
                        )
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.height(stepRowHeight),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The minimum width aligns all titles at 52dp for short labels such as
                        // HH:mm; a wider label pushes its title to the right.
                        Text(
                            text = step.timeLabel,
                            modifier = Modifier.widthIn(min = timeColWidth),
                            color = orange,
                            fontSize = 12.sp,
                            lineHeight = 14.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1
                        )
                        Text(
                            text = step.title,
                            color = Color(0xFF1A1A1A),
                            fontSize = 13.sp,
                            lineHeight = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    if (step.description.isNotBlank()) {
                        // The start padding equals timeColWidth, so the description lines up under
                        // the title when the time label fits the 52dp minimum.
                        Text(
                            text = step.description,
                            modifier = Modifier.padding(start = timeColWidth, top = 2.dp),
                            color = Color(0xFF999999),
                            fontSize = 11.sp,
                            lineHeight = 11.sp
                        )
                    }
                    if (!isLast) {
                        Spacer(modifier = Modifier.height(segmentGap))
                    }
                }
            }
        }
    }
}
