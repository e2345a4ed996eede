/*
 * Renders the review page for an activity or a course. The top card shows the average scores, a
 * row of fixed tags follows, then the list of individual reviews, and a bottom bar offers
 * commenting and sharing. ActivityCommentScreen reads comments, loading and error flags, a review
 * summary and the activity metadata from ActivityCommentViewModel, and asks it to load comments
 * and metadata whenever the id or content type changes. Local flags choose among three overlays:
 * the share sheet, a group picker that opens only from the share sheet's group option, and the
 * managed comment sheet. Share actions build an invite URL and a short description, then hand off
 * to ActivityShareUtils.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.annotation.SuppressLint
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.google.gson.Gson
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.network.ApiClient
import com.fenvovel.mryq.ui.components.AppLinearProgressBar
import com.fenvovel.mryq.ui.components.CommentAttachmentImages
import com.fenvovel.mryq.ui.components.CommentReplySource
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.ManagedContentCommentSheet
import com.fenvovel.mryq.ui.components.ShareBottomSheet
import com.fenvovel.mryq.ui.components.rememberCommentRepliesState
import com.fenvovel.mryq.ui.theme.SilverHairTheme
import com.fenvovel.mryq.utils.DateUtils
import kotlinx.coroutines.launch

/**
 * Hosts all page state and overlays. A review summary with no average gives "--" and 暂无评分, and
 * per-dimension bars sit at zero. With the default empty id nothing loads, so the page shows
 * whatever the view model starts with. The share and group-picker paths only work once
 * activityMeta has loaded and contentType is "activity".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivityCommentScreen(
    id: String = "",
    contentType: String = "activity",
    onBack: () -> Unit = {},
    onCommentAction: (String) -> Unit = {},
    model: ActivityCommentViewModel = viewModel()
) {
    val orangeColor = Color(0xFFFF7E22)
    val grayColor = Color(0xFF333333)
    val context = LocalContext.current
    // These three flags use plain remember, so a configuration change closes the share sheet and
    // group picker. showCommentSheet uses rememberSaveable, so an open comment sheet is restored
    // after recreation.
    var showShareSheet by remember { mutableStateOf(false) }
    var showGroupPicker by remember { mutableStateOf(false) }
    var isGroupSharing by remember { mutableStateOf(false) }
    // Skipping the partially expanded state makes the share sheet open straight to full height,
    // with no half-height stop.
    val shareSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var showCommentSheet by rememberSaveable { mutableStateOf(false) }

    // Snapshot of the view model's values for this composition; the whole screen below reads these
    // locals rather than the model directly.
    val comments = model.comments
    val isLoading = model.isLoading
    val error = model.error
    val reviewSummary = model.reviewSummary
    val activityMeta = model.activityMeta
    val scope = rememberCoroutineScope()

    // "course" and "activity" both load replies from the review source; any other contentType uses
    // the generic content-comment source.
    val repliesState = rememberCommentRepliesState(
        if (contentType == "course" || contentType == "activity") CommentReplySource.REVIEW else CommentReplySource.CONTENT_COMMENT
    )

    // Keyed on both id and contentType, so switching either reruns the block. Replies are cleared
    // first so expanded replies from the previous target don't linger. A blank-free but empty id
    // skips both loads entirely.
    LaunchedEffect(id, contentType) {
        repliesState.clear()
        if (id.isNotEmpty()) {
            model.loadComments(id, contentType)
            model.loadMeta(id, contentType)
        }
    }

    // The headline label is picked by thresholds on avgTotal. For example, 4.5 gives 非常满意, 4.49
    // gives 满意, 2.5 gives 一般 and 2.4 gives 不满意. A missing average shows "--" here but "-" for the
    // per-dimension scores below.
    val avgTotal = reviewSummary.avgTotal
    val averageScoreText = avgTotal?.let { formatReviewScore(it.toDouble()) } ?: "--"
    val summaryText = when {
        avgTotal == null -> "暂无评分"
        avgTotal >= 4.5f -> "非常满意"
        avgTotal >= 3.5f -> "满意"
        avgTotal >= 2.5f -> "一般"
        else -> "不满意"
    }
    val moodText = reviewSummary.avgMood?.let { formatReviewScore(it.toDouble()) } ?: "-"
    val funText = reviewSummary.avgFun?.let { formatReviewScore(it.toDouble()) } ?: "-"
    val valueText = reviewSummary.avgValue?.let { formatReviewScore(it.toDouble()) } ?: "-"
    // Converts a 0–5 average into a bar fraction by dividing by 5 and clamping. For example, 3.5
    // gives 0.7 and a missing value gives 0 (an empty bar). Anything above 5 is capped at a full
    // bar.
    val moodProgress = (reviewSummary.avgMood ?: 0f).div(5f).coerceIn(0f, 1f)
    val funProgress = (reviewSummary.avgFun ?: 0f).div(5f).coerceIn(0f, 1f)
    val valueProgress = (reviewSummary.avgValue ?: 0f).div(5f).coerceIn(0f, 1f)

    Scaffold(
        topBar = {
            CommonNavBar(
                title = if (contentType == "course") "课程评价" else "活动评价",
                onBack = onBack
            )
        },
        bottomBar = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .navigationBarsPadding()
            ) {
                // The placeholder box takes all width left after the two fixed 28dp icons and
                // their spacers.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(42.dp)
                            .clip(RoundedCornerShape(21.dp))
                            .background(Color(0xFFF5F5F5))
                            .clickable {
                                // For an activity with a real id, the tap is delegated to the
                                // caller through onCommentAction instead of the in-screen sheet.
                                // Courses, other types, or a blank id set showCommentSheet
                                // instead. The sheet then only appears if the id is non-blank.
                                if (contentType == "activity" && id.isNotBlank()) {
                                    onCommentAction(id)
                                } else {
                                    showCommentSheet = true
                                }
                            }
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Text(text = "说说你的想法~", color = Color(0xFF999999), fontSize = 14.sp)
                    }
                    Spacer(modifier = Modifier.width(16.dp))
                    // Unlike the placeholder, this icon always opens the in-screen comment sheet,
                    // even for activities.
                    Icon(
                        imageVector = Icons.Default.Chat,
                        contentDescription = "评论",
                        tint = Color(0xFF333333),
                        modifier = Modifier.size(28.dp).clickable {
                            showCommentSheet = true
                        }
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                    // Despite its cart image and description, tapping this icon opens the share
                    // sheet. That happens only for an activity with a non-blank id; otherwise the
                    // tap does nothing.
                    Icon(
                        imageVector = Icons.Default.ShoppingCart,
                        contentDescription = "购物车",
                        tint = Color(0xFF333333),
                        modifier = Modifier.size(28.dp).clickable(
                            onClick = {
                                if (contentType == "activity" && id.isNotBlank()) {
                                    showShareSheet = true
                                }
                            }
                        )
                    )
                }
            }
        },
        containerColor = Color(0xFFF7F8FA)
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
        ) {
            // The summary card is always drawn, regardless of loading or error state, so its
            // scores show "--" or "-" until the summary arrives.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text(text = "平均评分", color = Color(0xFF4A4A4A), fontSize = 14.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = averageScoreText,
                            color = orangeColor,
                            fontSize = 48.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = summaryText,
                            color = grayColor,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(modifier = Modifier.height(20.dp))
                    
                    ScoreProgressRow("心情", moodText, moodProgress)
                    Spacer(modifier = Modifier.height(12.dp))
                    ScoreProgressRow("趣味", funText, funProgress)
                    Spacer(modifier = Modifier.height(12.dp))
                    ScoreProgressRow("性价比", valueText, valueProgress)

                    Spacer(modifier = Modifier.height(24.dp))
                    
                    // Tags
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // These tag labels and their "(0)" counts are fixed literals with the
                        // first one highlighted. Nothing here is derived from the loaded review
                        // data.
                        CommentTag("有收获", "(0)", true)
                        CommentTag("很有趣", "(0)")
                        CommentTag("老化", "(0)")
                        CommentTag("温度舒适", "(0)")
                        CommentTag("气氛轻松", "(0)")
                    }
                }
            }

            // Loading wins over error, and error wins over the empty message. Reviews render only
            // when not loading, with no error and a non-empty list.
            if (isLoading) {
                Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = orangeColor)
                }
            } else if (error != null) {
                Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    Text(text = error, color = Color.Red)
                }
            } else if (comments.isEmpty()) {
                Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    Text(text = "暂无评论", color = Color(0xFF9E9E9E), fontSize = 14.sp)
                }
            } else {
                Column {
                    // Every review is composed eagerly inside the scrolling Column rather than
                    // lazily, so long lists are fully built at once.
                    comments.forEach { comment ->
                        CommentListItem(comment = comment)
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
    
    // Visibility also requires contentType "activity", so a stray true flag on a course page shows
    // nothing.
    ShareBottomSheet(
        visible = showShareSheet && contentType == "activity",
        sheetState = shareSheetState,
        onDismiss = { showShareSheet = false },
        onWeChatClick = {
            activityMeta?.let { activity ->
                scope.launch {
                    // Runs in the screen's coroutine scope and does nothing if activityMeta is
                    // still null. The share image is the cover when it is non-blank, else the
                    // first gallery image, else an empty string.
                    val inviteUrl = ApiClient.generateActivityInviteUrl(activity.activity_id, "share")
                    val description = buildActivityShareDescription(activity)
                    ActivityShareUtils.shareToWeChatFriend(
                        context = context,
                        shareUrl = inviteUrl,
                        activityId = activity.activity_id,
                        title = activity.title,
                        imageUrl = activity.cover.orEmpty().ifBlank { activity.images.orEmpty().firstOrNull().orEmpty() },
                        description = description
                    )
                }
            }
        },
        onMomentClick = {
            activityMeta?.let { activity ->
                scope.launch {
                    // Same inputs as the friend share, except that the moments share receives no
                    // activityId.
                    val inviteUrl = ApiClient.generateActivityInviteUrl(activity.activity_id, "share")
                    val description = buildActivityShareDescription(activity)
                    ActivityShareUtils.shareToWeChatMoment(
                        context = context,
                        shareUrl = inviteUrl,
                        title = activity.title,
                        description = description,
                        imageUrl = activity.cover.orEmpty().ifBlank { activity.images.orEmpty().firstOrNull().orEmpty() }
                    )
                }
            }
        },
        onGroupShareClick = {
            if (activityMeta != null) {
                // Closes the share sheet before raising the picker, so the two sheets never show
                // together. If metadata hasn't loaded yet, the tap is ignored and the share sheet
                // stays open.
                showShareSheet = false
                showGroupPicker = true
            }
        }
    )

    // The picker exists only while metadata is loaded and the page is for an activity. Losing
    // either condition removes it even if showGroupPicker is still true.
    if (activityMeta != null) {
        if (showGroupPicker && contentType == "activity") {
            // onDismiss is ignored while isGroupSharing is true, so the picker cannot be closed
            // mid-share.
            ActivityGroupPickerSheet(
                isSharing = isGroupSharing,
                onDismiss = {
                    if (!isGroupSharing) showGroupPicker = false
                },
                onSelectGroup = { group ->
                    isGroupSharing = true
                    scope.launch {
                        try {
                            Toast.makeText(context, "群聊模块已移除", Toast.LENGTH_SHORT).show()
                            showGroupPicker = false
                        } catch (e: Exception) {
                            Toast.makeText(context, e.message ?: "分享到群聊失败", Toast.LENGTH_SHORT).show()
                        } finally {
                            // The finally block resets the sharing flag whether the try block
                            // finished or threw, which re-enables dismissal of the picker.
                            isGroupSharing = false
                        }
                    }
                }
            )
        }
    }

    // Shown only for a non-blank id, whatever showCommentSheet holds.
    val showMainCommentSheet = showCommentSheet && id.isNotBlank()
    // Any like action triggers a full reload of the review list for the same id and type, rather
    // than a local update. Dismissing only clears the saved flag.
    ManagedContentCommentSheet(
        visible = showMainCommentSheet,
        contentType = contentType,
        targetId = id,
        onDismiss = { showCommentSheet = false },
        onLikeComment = {
            model.loadComments(id, contentType)
        }
    )
}

/**
 * One labelled score bar. The label and score columns have fixed widths (48dp and 32dp), so bars
 * line up across rows, and the bar takes the rest. progress is expected in 0..1, which the caller
 * ensures by clamping.
 */
@Composable
fun ScoreProgressRow(label: String, score: String, progress: Float) {
    val orangeColor = Color(0xFFFF7E22)
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text = label, color = Color(0xFF666666), fontSize = 13.sp, modifier = Modifier.width(48.dp))
        Text(text = score, color = orangeColor, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(32.dp))
        AppLinearProgressBar(
            progress = progress,
            modifier = Modifier.weight(1f),
            height = 6.dp,
            backgroundColor = Color(0xFFFFE0B2),
            progressColor = orangeColor
        )
    }
}

/**
 * A pill-shaped chip. isSelected changes only the text color (deep orange versus muted orange);
 * the background is the same in both states.
 */
@Composable
fun CommentTag(text: String, count: String, isSelected: Boolean = false) {
    val orangeColor = Color(0xFFFF7E22)
    val bgColor = Color(0xFFFFF6E5)
    val textColor = if (isSelected) orangeColor else Color(0xFFE89A65)
    
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bgColor)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Text(text = text, color = textColor, fontSize = 12.sp)
            Spacer(modifier = Modifier.width(4.dp))
            Text(text = count, color = textColor, fontSize = 12.sp)
        }
    }
}

/**
 * One review entry: avatar and nickname, then the date with three dimension scores, optional tags,
 * text, optional images and a divider.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CommentListItem(
    comment: ActivityCommentUiItem
) {
    val orangeColor = Color(0xFFFF7E22)
    val grayColor = Color(0xFF333333)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = comment.avatar,
                contentDescription = "Avatar",
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(
                    text = comment.nickname,
                    color = grayColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        
        Spacer(modifier = Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The raw createdAt string is formatted by DateUtils.formatIsoDate before display.
            Text(
                text = DateUtils.formatIsoDate(comment.createdAt),
                color = Color(0xFF444444),
                fontSize = 12.sp
            )
            
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each score goes through formatReviewScore, so a null score prints "心情 -" and 4.0
                // prints "心情 4.00".
                Text(text = "心情 ${formatReviewScore(comment.moodScore)}", color = orangeColor, fontSize = 12.sp)
                Text(text = "趣味 ${formatReviewScore(comment.funScore)}", color = orangeColor, fontSize = 12.sp)
                Text(text = "性价比 ${formatReviewScore(comment.valueScore)}", color = orangeColor, fontSize = 12.sp)
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // The tag block and its trailing spacer are added only when tags exist, so untagged
        // reviews have no extra gap.
        if (comment.tags.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                comment.tags.forEach { tag ->
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color(0xFFFFF6E5))
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        Text(text = tag, color = orangeColor, fontSize = 12.sp)
                    }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
        }

        // ifEmpty replaces only a zero-length string with the placeholder; whitespace-only content
        // is shown as is.
        Text(
            text = comment.content.ifEmpty { "暂无评论内容" },
            color = grayColor,
            fontSize = 14.sp,
            lineHeight = 22.sp
        )

        // The spacer sits inside the check, so reviews without images get no extra 8dp gap.
        if (comment.images.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            CommentAttachmentImages(images = comment.images, imageSize = 80.dp)
        }
        
        Spacer(modifier = Modifier.height(16.dp))
        
        Divider(
            thickness = 1.dp,
            color = Color(0xFFEEEEEE)
        )
    }
}

/**
 * Uses the default arguments: the empty id means no loads are started. The suppression covers the
 * view model created by the default viewModel() parameter.
 */
@SuppressLint("ViewModelConstructorInComposable")
@Preview(showBackground = true, showSystemUi = true)
@Composable
fun ActivityCommentScreenPreview() {
    SilverHairTheme {
        ActivityCommentScreen()
    }
}

/**
 * Two decimal places with null mapped to "-". For example, 4.333 gives "4.33". String.format uses
 * the default locale, so some locales print a comma separator, such as "4,33".
 */
private fun formatReviewScore(value: Double?): String {
    return value?.let { String.format("%.2f", it) } ?: "-"
}

/**
 * Picks the first non-empty list in order: notes, then registration_requirements, then
 * fee_description. It keeps at most three entries joined by a full-width semicolon. For example,
 * notes ["A","B","C","D"] gives "A；B；C". If all three lists are empty, a fixed invitation sentence
 * is returned.
 */
private fun buildActivityShareDescription(activity: ActivityItem): String {
    val gson = Gson()
    val noticeList = parseJsonArrayToList(gson, activity.notes)
    val highlightList = if (noticeList.isNotEmpty()) noticeList else parseJsonArrayToList(gson, activity.registration_requirements)
    val description = if (highlightList.isNotEmpty()) highlightList else parseJsonArrayToList(gson, activity.fee_description)
    return if (description.isEmpty()) {
        "快来看看这个活动吧！"
    } else {
        description.take(3).joinToString("；")
    }
}

/**
 * Null or blank input gives an empty list. A JSON string array yields its non-blank entries, and
 * JSON "null" also ends up empty via orEmpty. Any parse failure falls back to splitting on
 * newlines, trimming and dropping blanks. For example, "a\n b\n\n" gives ["a","b"].
 */
private fun parseJsonArrayToList(gson: Gson, json: String?): List<String> {
    if (json.isNullOrBlank()) return emptyList()
    return try {
        gson.fromJson(json, Array<String>::class.java)?.toList().orEmpty().filter { it.isNotBlank() }
    } catch (e: Exception) {
        json.split("\n").map { it.trim() }.filter { it.isNotBlank() }
    }
}
