/*
 * Connects the comment state that the immersive course screen hoists to
 * ImmersiveCourseCommentContent, which expects MutableState objects. Each value and setter pair is
 * wrapped in a DelegatedState. Reads return the value passed in on the latest composition, and
 * writes go straight to the screen's setter. So a write shows up on read only after the screen
 * recomposes with the new value. The comment total, the loading-more flag and the busy ids live
 * here instead, in states keyed by contentId. applyEngagementToComments is a separate pure helper
 * that merges local like overrides into a comment list.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.ui.components.CommentRepliesState
import kotlinx.coroutines.CoroutineScope

/**
 * A MutableState that reads and writes through the screen's own getter and setter, so the sheet
 * and the screen share one copy of each value.
 */
private class DelegatedState<T>(private val read: () -> T, private val write: (T) -> Unit) : MutableState<T> {
    /**
     * There is no backing field: every get calls read and every set calls write, so this object
     * never holds a value of its own.
     */
    override var value: T
        get() = read()
        set(v) = write(v)
    /**
     * component1 and component2 allow destructuring as val (v, set) = state. The returned setter
     * assigns through value, so it also ends in write.
     */
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = { value = it }
}

/**
 * Gives a stable MutableState whose reads and writes always use the newest current value and
 * setter from the caller.
 */
@Composable
private fun <T> rememberDelegatedState(current: T, setter: (T) -> Unit): MutableState<T> {
    // rememberUpdatedState replaces its value on every recomposition, so the lambdas built below
    // never capture a stale value.
    val latest = rememberUpdatedState(current)
    val latestSetter = rememberUpdatedState(setter)
    // remember has no keys, so one DelegatedState lives for the whole time this call site is
    // composed. Changes to current or setter reach it through the two updated states instead of a
    // new object.
    return remember { DelegatedState({ latest.value }, { latestSetter.value(it) }) }
}

/**
 * 沉浸式课程页的评论面板：屏幕以值加 setter 的形式交出它的评论状态，这里接到
 * [ImmersiveCourseCommentContent] 上。isReplying 即发送中；加载更多与点赞中的评论只在面板内部记录。
 */
@Composable
internal fun CommentSheetContent(
    comments: List<CommentItem>,
    isLoadingState: () -> Boolean,
    isLoadingSetter: (Boolean) -> Unit,
    expandedIds: Set<String>,
    expandedIdsSetter: (Set<String>) -> Unit,
    likedIds: Map<String, Boolean>,
    likedIdsSetter: (Map<String, Boolean>) -> Unit,
    commentCounts: Map<String, Int>,
    commentCountsSetter: (Map<String, Int>) -> Unit,
    hasMoreState: () -> Boolean,
    commentPageState: () -> Int,
    commentPageSetter: (Int) -> Unit,
    replyingState: () -> Boolean,
    replyingSetter: (Boolean) -> Unit,
    hasMoreSetter: (Boolean) -> Unit,
    commentsSetter: (List<CommentItem>) -> Unit,
    scope: CoroutineScope,
    api: ContentApiService,
    context: Context,
    commentInput: String,
    commentInputSetter: (String) -> Unit,
    commentBusy: Boolean,
    commentBusySetter: (Boolean) -> Unit,
    sheetVisible: Boolean,
    sheetVisibleSetter: (Boolean) -> Unit,
    replyToId: String?,
    replyToIdSetter: (String?) -> Unit,
    replyToName: String?,
    replyToNameSetter: (String?) -> Unit,
    contentId: String,
    commentTotal: Int?,
    repliesState: CommentRepliesState,
    commentCount: Int,
    commentCountSetter: (Int) -> Unit,
    isLoadingCommentsSetter: (Boolean) -> Unit,
    contentTypeForComment: String,
) {
    // Keyed on contentId, so switching to other content starts again from that content's
    // commentTotal.
    val totalState = remember(contentId) { mutableStateOf(commentTotal) }
    // Adopts commentTotal only while the local total is still null. For example, null then 12
    // gives 12, but a later 15 from the caller is ignored because the sheet now owns the count.
    if (commentTotal != null && totalState.value == null) totalState.value = commentTotal
    // The loading-more flag is not hoisted. It resets to false whenever contentId changes.
    val loadingMore = remember(contentId) { mutableStateOf(false) }
    // Starts empty for each contentId, so ids left from other content never carry over.
    val busyIds = remember(contentId) { mutableStateOf(emptySet<String>()) }
    ImmersiveCourseCommentContent(
        context = context,
        api = api,
        scope = scope,
        courseId = contentId,
        commentContentType = contentTypeForComment,
        commentRepliesState = repliesState,
        commentsState = rememberDelegatedState(comments, commentsSetter),
        commentTotalState = totalState,
        commentCountState = rememberDelegatedState(commentCount, commentCountSetter),
        isLoadingCommentsState = rememberDelegatedState(isLoadingState(), isLoadingCommentsSetter),
        isLoadingMoreCommentsState = loadingMore,
        commentHasMoreState = rememberDelegatedState(hasMoreState(), hasMoreSetter),
        commentPageState = rememberDelegatedState(commentPageState(), commentPageSetter),
        replyToCommentIdState = rememberDelegatedState(replyToId, replyToIdSetter),
        replyToCommentNameState = rememberDelegatedState(replyToName, replyToNameSetter),
        commentTextState = rememberDelegatedState(commentInput, commentInputSetter),
        isSendingCommentState = rememberDelegatedState(replyingState()) { sending ->
            replyingSetter(sending)
            // One sending flag drives both hoisted flags, so replying and commentBusy always
            // change together.
            commentBusySetter(sending)
        },
        showCommentSheetState = rememberDelegatedState(sheetVisible, sheetVisibleSetter),
        likedCommentIdsState = rememberDelegatedState(likedIds, likedIdsSetter),
        commentLikeCountsState = rememberDelegatedState(commentCounts, commentCountsSetter),
        busyCommentIdsState = busyIds
    )
}

/**
 * Lays the local like state over comments from the server: an id found in likedMap or countMap
 * takes that value, any other comment keeps its own.
 */
internal fun applyEngagementToComments(
    comments: List<CommentItem>,
    likedMap: Map<String, Boolean>,
    countMap: Map<String, Int>
): List<CommentItem> = comments.map { comment ->
    comment.copy(
        is_liked = likedMap[comment.comment_id] ?: comment.is_liked,
        like_count = countMap[comment.comment_id] ?: comment.like_count
    )
}
