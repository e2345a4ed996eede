package com.fenvovel.mryq.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.data.repository.ContentRemoteRepository
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.network.NetworkResult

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
        val loaded = item.replies.orEmpty().size + extraFor(cid).size
        return total > loaded
    }

    fun remainingCount(item: CommentItem): Int {
        val total = item.reply_count ?: item.replies.orEmpty().size
        val loaded = item.replies.orEmpty().size + extraFor(item.comment_id).size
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
