/*
 * Passes the caller's comment state to VideoCommentSheetContent without creating or changing any
 * state itself. Every list, flag, page counter and map arrives as a holder owned by the caller and
 * is passed on unchanged. Whatever the sheet writes is therefore seen by the caller at once, and
 * the caller must keep those holders alive while the sheet is shown.
 */
package com.fenvovel.mryq.ui.feature.video

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.ui.components.CommentRepliesState
import kotlinx.coroutines.CoroutineScope

/**
 * 评论 Sheet 的内容：交给 [VideoCommentSheetContent]，内容类型每次回调时从 [activeContentType] 读取。
 */
@Composable
internal fun CommentSheetBody(
    commentText: MutableState<String>,
    isSendingComment: MutableState<Boolean>,
    showCommentSheet: MutableState<Boolean>,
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
    // Each argument is passed to the parameter of the same name with a State suffix. The content
    // type goes in as a lambda rather than a value read once, so a sheet composed while one page
    // was current still reports the type of the page current at the moment it loads or sends.
    // highlightCommentId is the only argument passed as a plain value rather than a state holder
    // or service.
    VideoCommentSheetContent(
        commentTargetIdState = commentTargetId,
        commentCountById = commentCountById,
        commentsState = comments,
        isLoadingCommentsState = isLoadingComments,
        isLoadingMoreCommentsState = isLoadingMoreComments,
        commentHasMoreState = commentHasMore,
        commentTotalState = commentTotal,
        commentTextState = commentText,
        isSendingCommentState = isSendingComment,
        replyToCommentIdState = replyToCommentId,
        replyToCommentNameState = replyToCommentName,
        commentLikeCountsState = commentLikeCounts,
        likedCommentIdsState = likedCommentIds,
        busyCommentIdsState = busyCommentIds,
        commentRepliesState = commentRepliesState,
        highlightCommentId = highlightCommentId,
        api = api,
        context = context,
        activeContentType = { activeContentType.value },
        commentPageState = commentPage,
        showCommentSheetState = showCommentSheet,
        showShareSheetState = showShareSheet,
        scope = scope,
    )
}
