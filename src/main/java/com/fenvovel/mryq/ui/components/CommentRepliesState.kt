package com.fenvovel.mryq.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.data.repository.ContentRemoteRepository
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.ApiException
import com.fenvovel.mryq.network.isApiSuccessCode
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.PostCommentBody
import android.content.Context

/**
 * 帖子评论与评价二级回复：分页状态与加载更多逻辑。
 */
class CommentRepliesState(
    private val source: CommentReplySource,
    private val contentRepository: ContentRemoteRepository = ContentRemoteRepository(),
    private val activityRepository: ActivityRemoteRepository = ActivityRemoteRepository(),
) {
    var extraReplies by mutableStateOf<Map<String, List<CommentItem>>>(emptyMap())
        private set
    var loadingReplyIds by mutableStateOf<Set<String>>(emptySet())
        private set
    private val replyPages = mutableMapOf<String, Int>()
    private val replyHasMore = mutableMapOf<String, Boolean>()

    fun extraFor(commentId: String): List<CommentItem> = extraReplies[commentId].orEmpty()

    fun isLoading(commentId: String): Boolean = commentId in loadingReplyIds

    fun shouldShowLoadMore(item: CommentItem): Boolean {
        val cid = item.comment_id
        if (replyHasMore[cid] == false) return false
        val total = item.reply_count ?: item.replies.orEmpty().size
        val loaded = (item.replies.orEmpty() + extraFor(cid)).distinctBy { it.comment_id }.size
        return total > loaded
    }

    fun remainingCount(item: CommentItem): Int {
        val total = item.reply_count ?: item.replies.orEmpty().size
        val loaded = (item.replies.orEmpty() + extraFor(item.comment_id)).distinctBy { it.comment_id }.size
        // Loaded replies can exceed reply_count (e.g. 3 total, 5 loaded), which gives 0 rather
        // than a negative count.
        return (total - loaded).coerceAtLeast(0)
    }

    suspend fun loadMore(item: CommentItem, limit: Int = 20) {
        val cid = item.comment_id
        // Only one load per comment runs at a time, and a blank id is never requested.
        if (cid.isBlank() || cid in loadingReplyIds) return
        if (replyHasMore[cid] == false) return
        loadingReplyIds = loadingReplyIds + cid
        try {
            // 某页全是已加载的回复时继续翻页，最多请求 5 次
            var attempts = 0
            while (attempts < 5) {
                // Paging starts at page 1 even when the item already carries inline replies. An
                // error leaves the page unchanged so a later call retries it.
                val page = replyPages[cid] ?: 1
                when (val result = when (source) {
                    CommentReplySource.REVIEW -> activityRepository.getReviewReplies(cid, page, limit)
                    CommentReplySource.CONTENT_COMMENT -> contentRepository.getCommentReplies(cid, page, limit)
                }) {
                    is NetworkResult.Success -> {
                        val list = result.data?.list.orEmpty()
                        val staticList = item.replies.orEmpty()
                        // Server pages can repeat replies already shown inline or fetched earlier,
                        // so they are dropped by id before appending.
                        val loadedIds = (staticList + extraFor(cid)).map { it.comment_id }.toSet()
                        val appended = list.filter { it.comment_id !in loadedIds }
                        if (appended.isNotEmpty()) {
                            extraReplies = extraReplies + (cid to (extraFor(cid) + appended))
                        }
                        val total = item.reply_count ?: staticList.size
                        val loaded = staticList.size + extraFor(cid).size
                        // A short page or reaching the reply total ends paging for this comment,
                        // and later calls return early.
                        if (list.size < limit || loaded >= total) {
                            replyHasMore[cid] = false
                            break
                        }
                        // The next page is used on the next call, or on the next loop pass when
                        // this page added nothing new.
                        replyPages[cid] = page + 1
                        if (appended.isNotEmpty()) break
                        attempts++
                    }
                    is NetworkResult.Error -> break
                }
            }
        } finally {
            // The loading flag is cleared even if the request throws or the coroutine is
            // cancelled.
            loadingReplyIds = loadingReplyIds - cid
        }
    }

    /**
     * Loads the next page of replies under the comment [comment_id] when only its id is at hand.
     * Replies are paged by page number; [afterCursor] is accepted and not used.
     */
    suspend fun loadMore(comment_id: String, afterCursor: String? = null) {
        val known = comments.firstOrNull { it.comment_id == comment_id }
        loadMore(known ?: CommentItem(comment_id = comment_id))
    }

    /** Loads the next page of replies under [item]; same as [loadMore] with the default page size. */
    suspend fun loadNextPage(item: CommentItem) = loadMore(item)

    /** Parent comment whose replies were last reloaded after a reply was sent. */
    var parentId: String? = null

    /** Comment list last reported by the screen, with its total, for the content [contentId]. */
    var contentId: String? by mutableStateOf(null)
        private set
    var comments by mutableStateOf<List<CommentItem>>(emptyList())
        private set
    var commentTotal: Int? by mutableStateOf(null)
        private set

    /**
     * Takes the screen's current list and total. Loaded replies of comments no longer in the list
     * are dropped.
     */
    fun updateComments(contentId: String, comments: List<CommentItem>, total: Int?) {
        this.contentId = contentId
        this.comments = comments
        commentTotal = total
        val ids = comments.map { it.comment_id }.toSet()
        extraReplies = extraReplies.filterKeys { it in ids }
    }

    /** The comment list of [contentId] changed on the server: paging restarts on the next load. */
    fun markCommentsDirty(contentId: String) {
        if (this.contentId != null && this.contentId != contentId) return
        replyPages.clear()
        replyHasMore.clear()
    }

    /**
     * Reloads the first page of replies under [commentId], replacing those loaded before (for
     * example after a new reply was posted there).
     */
    suspend fun refreshReplies(commentId: String, limit: Int = 20) {
        if (commentId.isBlank() || commentId in loadingReplyIds) return
        parentId = commentId
        loadingReplyIds = loadingReplyIds + commentId
        try {
            val result = when (source) {
                CommentReplySource.REVIEW -> activityRepository.getReviewReplies(commentId, 1, limit)
                CommentReplySource.CONTENT_COMMENT -> contentRepository.getCommentReplies(commentId, 1, limit)
            }
            if (result is NetworkResult.Success) {
                val list = result.data?.list.orEmpty()
                extraReplies = extraReplies + (commentId to list)
                replyPages[commentId] = 2
                replyHasMore[commentId] = list.size >= limit
            }
        } finally {
            loadingReplyIds = loadingReplyIds - commentId
        }
    }

    /** Same as [refreshReplies]. */
    suspend fun loadReplies(commentId: String) = refreshReplies(commentId)

    /**
     * Sends [text] on the content [postId] of [targetType] (as a reply when [replyToCommentId] is
     * set), then reads the first page back and returns it as threads: each root comment with its
     * replies. A failed send or read throws.
     */
    suspend fun submitRepliesToBackend(
        postId: String,
        text: String,
        context: Context,
        apiService: ContentApiService,
        replyToCommentId: String?,
        targetType: String,
    ): List<CommentThreadNode> {
        val sent = apiService.postCommentForContent(targetType, postId, PostCommentBody(text, replyToCommentId))
        if (!isApiSuccessCode(sent.code)) throw ApiException(sent.code, sent.message ?: "评论发送失败")
        val page = apiService.getCommentsForContent(targetType, postId, page = 1, pageSize = 20)
        if (!isApiSuccessCode(page.code)) throw ApiException(page.code, page.message ?: "评论加载失败")
        val list = page.data?.list.orEmpty()
        // Items that name a parent in the page go under that parent; the rest are roots.
        val ids = list.map { it.comment_id }.toSet()
        val roots = list.filter { it.parent_comment_id.isNullOrBlank() || it.parent_comment_id !in ids }
        fun node(c: CommentItem): CommentThreadNode {
            val replies = c.replies.orEmpty() + list.filter { it.parent_comment_id == c.comment_id }
            return CommentThreadNode(c, replies.distinctBy { it.comment_id }.map { node(it) })
        }
        return roots.map { root -> node(root) }
    }

    fun clear() {
        extraReplies = emptyMap()
        loadingReplyIds = emptySet()
        replyPages.clear()
        replyHasMore.clear()
    }

    fun appendReply(rootCommentId: String, reply: CommentItem) {
        if (rootCommentId.isBlank()) return
        val current = extraFor(rootCommentId)
        if (current.any { it.comment_id == reply.comment_id }) return
        extraReplies = extraReplies + (rootCommentId to (current + reply))
    }
}

/**
 * 评论回复状态记忆
 */
@Composable
fun rememberCommentRepliesState(
    source: CommentReplySource = CommentReplySource.CONTENT_COMMENT
): CommentRepliesState {
    // Keyed on source, so changing the source replaces the state with a fresh one. The same source
    // keeps its state across recompositions.
    return remember(source) { CommentRepliesState(source) }
}

/** One comment of a thread with the comments answering it. */
data class CommentThreadNode(
    val comment: CommentItem,
    val replies: List<CommentThreadNode> = emptyList(),
)
