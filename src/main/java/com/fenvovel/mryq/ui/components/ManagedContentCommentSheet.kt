/*
 * Loads, pages and shows the comments of one content target in a bottom sheet that needs no data
 * from its caller. loadRemoteCommentsForManagedTarget fetches one page, throws ApiException on a
 * rejected code and works out hasMore. The composable calls it for page 1 whenever targetId or
 * contentType changes, then writes the result into its remembered states. It passes those states,
 * with the scope, the API service and the fetch token, to ManagedContentCommentSheetContent, so
 * both work on the same lists and flags.
 */
package com.fenvovel.mryq.ui.components

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.network.ApiException
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.isApiSuccessCode
import com.fenvovel.mryq.utils.CustomToast
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sent as the page size of every request, and also used to guess hasMore when the server returns
 * no total.
 */
private const val MANAGED_COMMENT_PAGE_SIZE = 20

/** One page of comments read for the managed sheet. */
internal data class ManagedCommentsPage(
    val comments: List<CommentItem>,
    val total: Int?,
    val page: Int?,
    val hasMore: Boolean,
)

/** The exception's message, or [fallback] when it has none. */
internal fun Throwable.displayMessage(fallback: String): String =
    message?.trim()?.takeIf { it.isNotBlank() } ?: fallback

/**
 * Reads one page of comments of the target. On the first page a highlighted comment is moved to
 * the top. A failed read throws.
 */
internal suspend fun loadRemoteCommentsForManagedTarget(
    targetId: String,
    targetType: String,
    page: Int,
    highlightedCommentId: String?,
    context: Context,
    commentApi: ContentApiService,
): ManagedCommentsPage {
    val response = commentApi.getCommentsForContent(targetType, targetId, page = page, pageSize = MANAGED_COMMENT_PAGE_SIZE)
    // A code that isApiSuccessCode rejects ends the page with the server message, or with the
    // fixed fallback text when the message is null; the sheet's runCatching turns this into a
    // toast.
    if (!isApiSuccessCode(response.code)) throw ApiException(response.code, response.message ?: "评论加载失败")
    val data = response.data
    // A null data or a null list reads as an empty page rather than an error.
    var list = data?.list.orEmpty()
    // partition keeps the order on both sides, so a matching comment moves to the front and the
    // rest stay in place. Later pages are never reordered, and when nothing matches the list is
    // unchanged.
    if (page == 1 && !highlightedCommentId.isNullOrBlank()) {
        val (top, rest) = list.partition { it.comment_id == highlightedCommentId }
        list = top + rest
    }
    val total = data?.total
    // With a total, page 2 and total 45 give 40 < 45, so there is more, while page 3 gives 60 and
    // stops. Without a total, a full page of 20 means more may follow and a shorter page ends
    // paging.
    val hasMore = if (total != null) page * MANAGED_COMMENT_PAGE_SIZE < total else list.size >= MANAGED_COMMENT_PAGE_SIZE
    return ManagedCommentsPage(comments = list, total = total, page = data?.page ?: page, hasMore = hasMore)
}

/**
 * Comment sheet that loads, likes, sends and pages the comments of one target by itself. It opens
 * while [visible]; [onLikeComment] runs whenever the comment count changes, so the caller can
 * refresh its own data.
 */
@Composable
fun ManagedContentCommentSheet(
    visible: Boolean,
    targetId: String,
    contentType: String,
    onDismiss: () -> Unit,
    onLikeComment: () -> Unit = {},
    highlightCommentId: String? = null,
    appearance: CommentSheetAppearance = CommentSheetAppearance.Activity,
) {
    // The early return comes before every remember, so hiding drops all sheet state and reopening
    // starts from empty lists and a fresh load.
    if (!visible) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val commentApi = remember { NetworkManager.create(ContentApiService::class.java) }
    val commentRepliesState = rememberCommentRepliesState()
    val commentText = remember { mutableStateOf("") }
    val replyToCommentId = remember { mutableStateOf<String?>(null) }
    val replyToCommentName = remember { mutableStateOf<String?>(null) }
    val commentTotal = remember { mutableStateOf<Int?>(null) }
    val comments = remember { mutableStateOf<List<CommentItem>>(emptyList()) }
    val isLoadingComments = remember { mutableStateOf(false) }
    val isLoadingMoreComments = remember { mutableStateOf(false) }
    val commentHasMore = remember { mutableStateOf(false) }
    val likedCommentIds = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val commentLikeCounts = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val busyCommentIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val isSendingComment = remember { mutableStateOf(false) }
    val commentPage = remember { mutableStateOf(1) }
    val commentsFetchToken = remember { mutableIntStateOf(0) }

    // First page on opening, or when the target changes; a new token drops older in-flight pages.
    LaunchedEffect(targetId, contentType) {
        // Without both ids nothing is loaded, and the lists stay empty with no spinner.
        if (targetId.isBlank() || contentType.isBlank()) return@LaunchedEffect
        commentsFetchToken.intValue += 1
        val token = commentsFetchToken.intValue
        isLoadingComments.value = true
        runCatching {
            loadRemoteCommentsForManagedTarget(targetId, contentType, 1, highlightCommentId, context, commentApi)
        }.onSuccess { data ->
            if (token != commentsFetchToken.intValue) return@onSuccess
            comments.value = data.comments
            commentTotal.value = data.total
            // The page field is nullable, so 1 is the floor here even though the loader always
            // fills it with the server's page or the requested one.
            commentPage.value = data.page ?: 1
            commentHasMore.value = data.hasMore
            // Like flags and counts are rebuilt from the fresh page and replace both maps as a
            // whole.
            val (liked, counts) = collectCommentLikeState(data.comments)
            likedCommentIds.value = liked
            commentLikeCounts.value = counts
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // On failure the earlier lists stay on screen and only a toast appears.
            CustomToast.failure(context, throwable.displayMessage("评论加载失败"))
        }
        isLoadingComments.value = false
    }

    // The sheet cannot be dismissed while a comment is being sent.
    CommentSheetDialog(onDismiss = onDismiss, allowDismiss = !isSendingComment.value) {
        ManagedContentCommentSheetContent(
            commentTextState = commentText,
            onDismiss = onDismiss,
            replyToCommentIdState = replyToCommentId,
            replyToCommentNameState = replyToCommentName,
            context = context,
            scope = scope,
            commentApi = commentApi,
            targetId = targetId,
            targetType = contentType,
            highlightCommentId = highlightCommentId,
            commentRepliesState = commentRepliesState,
            onCommentCountUpdated = { onLikeComment() },
            appearance = appearance,
            commentTotalState = commentTotal,
            commentsState = comments,
            isLoadingCommentsState = isLoadingComments,
            isLoadingMoreCommentsState = isLoadingMoreComments,
            commentHasMoreState = commentHasMore,
            likedCommentIdsState = likedCommentIds,
            commentLikeCountsState = commentLikeCounts,
            busyCommentIdsState = busyCommentIds,
            isSendingCommentState = isSendingComment,
            commentPageState = commentPage,
            commentsFetchTokenState = commentsFetchToken,
        )()
    }
}
