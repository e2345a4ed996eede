/*
 * Lays the episode comment sheet over the video. A transparent full-screen Surface holds an
 * invisible backdrop that closes the sheet on tap, with a white rounded panel pinned to the bottom
 * above it. Every piece of comment state arrives as a caller-owned MutableState, State or
 * SnapshotStateMap and is handed unchanged to CommentSheetBody, so the body and the caller read
 * and write the same values. This composable never reads showCommentSheet; it only sets it to
 * false, so whether the layer is shown at all depends on the caller.
 */
package com.fenvovel.mryq.ui.feature.video

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.ui.components.CommentRepliesState

import kotlinx.coroutines.CoroutineScope

/**
 * 分集视频评论层：透明全屏 Surface 内，matchParentSize 蒙层（点击关闭评论）+ BottomCenter 评论 Sheet。
 */
@Composable
internal fun VideoSurfaceContent(
    showCommentSheet: MutableState<Boolean>,
    isSendingComment: MutableState<Boolean>,
    commentText: MutableState<String>,
    scope: CoroutineScope,
    api: ContentApiService,
    context: Context,
    commentTargetId: MutableState<String?>,
    activeContentType: State<String>,
    commentRepliesState: CommentRepliesState,
    highlightCommentId: String?,
    commentTotal: MutableState<Int?>,
    comments: MutableState<List<CommentItem>>,
    isLoadingComments: MutableState<Boolean>,
    isLoadingMoreComments: MutableState<Boolean>,
    commentHasMore: MutableState<Boolean>,
    likedCommentIds: MutableState<Map<String, Boolean>>,
    commentLikeCounts: MutableState<Map<String, Int>>,
    busyCommentIds: MutableState<Set<String>>,
    replyToCommentName: MutableState<String?>,
    showShareSheet: MutableState<Boolean>,
    replyToCommentId: MutableState<String?>,
    commentPage: MutableState<Int>,
    commentCountById: SnapshotStateMap<String, Int>,
) {
    // Screen height in dp comes from the current configuration, and the panel may grow to 68% of
    // it. For example, an 800dp screen gives a 544dp cap.
    val screenH = LocalConfiguration.current.screenHeightDp.dp
    val sheetMax = screenH * 0.68f
    // 蒙层点击无点击效果；发送评论中不可关闭
    val sheetBackdropSource = remember { MutableInteractionSource() }
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.Transparent,
    ) {
        // The shared Box lets the backdrop use matchParentSize and the panel align to
        // BottomCenter. Because the panel is declared after the backdrop, it is drawn above it, so
        // the backdrop only covers the area outside the panel.
        Box(Modifier.fillMaxSize()) {
            // Tapping this empty box sets showCommentSheet to false. While isSendingComment is
            // true the clickable is disabled, so a tap here changes nothing.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clickable(
                        interactionSource = sheetBackdropSource,
                        indication = null,
                        enabled = !(isSendingComment.value),
                        onClick = { showCommentSheet.value = false },
                    ),
            )
            // Within heightIn, the content's own height decides the panel height, kept at 320dp or
            // more and no higher than sheetMax. Only the top corners are rounded because the
            // bottom edge sits on the screen edge.
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .heightIn(min = 320.dp, max = sheetMax),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(
                    topStart = 16.dp,
                    topEnd = 16.dp,
                ),
                color = Color.White,
            ) {
                // All state holders are passed by reference, so changes the body makes to text,
                // paging, likes, reply targets or counts update the caller's state directly. Those
                // changes are visible wherever else the caller uses the same holders.
                CommentSheetBody(
                    commentText = commentText,
                    isSendingComment = isSendingComment,
                    showCommentSheet = showCommentSheet,
                    scope = scope,
                    api = api,
                    context = context,
                    commentTargetId = commentTargetId,
                    activeContentType = activeContentType,
                    commentRepliesState = commentRepliesState,
                    highlightCommentId = highlightCommentId,
                    commentTotal = commentTotal,
                    comments = comments,
                    isLoadingComments = isLoadingComments,
                    isLoadingMoreComments = isLoadingMoreComments,
                    commentHasMore = commentHasMore,
                    likedCommentIds = likedCommentIds,
                    commentLikeCounts = commentLikeCounts,
                    busyCommentIds = busyCommentIds,
                    replyToCommentName = replyToCommentName,
                    showShareSheet = showShareSheet,
                    replyToCommentId = replyToCommentId,
                    commentPage = commentPage,
                    commentCountById = commentCountById,
                )
            }
        }
    }
}
