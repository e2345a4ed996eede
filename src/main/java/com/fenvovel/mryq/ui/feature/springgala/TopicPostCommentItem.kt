/*
 * Builds the comment area of a topic post inside a lazy list. The extension function adds a header
 * item, and the class renders one top-level comment and its reply group for each list index. The
 * class shares three snapshot maps keyed by comment id (liked flag, like count, busy flag) with
 * its caller. Its like handlers write to those maps before the view model request and then correct
 * or roll them back in the callbacks. Its reply handlers open the comment input by setting the
 * reply target id, the reply target name and showCommentInput together.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.ui.components.CommentRepliesBlock
import com.fenvovel.mryq.ui.components.CommentRepliesState
import com.fenvovel.mryq.ui.components.FeedImagePreviewState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Adds a single lazy item holding the comment header; commentTotal is passed through unchanged.
 */
internal fun LazyListScope.topicPostCommentItem(
    commentTotal: Int
) {
    item {
        MomentPostCommentHeader(commentTotal)
    }
}

/**
 * topic_post 评论列表中单条评论（顶级评论行 + 回复组）的渲染。
 */
internal class TopicPostCommentItem(
    private val items: List<CommentItem>,
    private val highlightCommentId: String?,
    private val likedCommentIds: SnapshotStateMap<String, Boolean>,
    private val commentLikeCounts: SnapshotStateMap<String, Int>,
    private val busyCommentIds: SnapshotStateMap<String, Boolean>,
    private val commentImagePreviewState: FeedImagePreviewState,
    private val viewModel: TopicDetailViewModel,
    private val context: Context,
    private val commentRepliesState: CommentRepliesState,
    private val coroutineScope: CoroutineScope,
    private val commentNicknameLookup: Map<String, String>,
    private val isMomentDetail: Boolean,
    private val replyToCommentId: MutableState<String?>,
    private val replyToCommentName: MutableState<String?>,
    private val showCommentInput: MutableState<Boolean>,
) {
    /**
     * Renders items[index], so index must be inside the bounds of items. For each value, a map
     * entry wins over the comment's own field. Once a like has been toggled, the map value is
     * shown in place of the server value.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val comment = items[index]
        val commentId = comment.comment_id
        // The highlight applies only when highlightCommentId is non-blank and equal to this
        // comment's id, so a null or blank highlight id leaves every row plain.
        val rowModifier = if (
            !highlightCommentId.isNullOrBlank() && commentId == highlightCommentId
        ) {
            Modifier.fillMaxWidth().background(Color(0xFFFFF7F0))
        } else {
            Modifier.fillMaxWidth()
        }
        Box(modifier = rowModifier, contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A comment with a null or blank id leaves an empty row with no divider, because
                // every map key and callback below needs the id.
                if (!commentId.isNullOrBlank()) {
                    // A missing map entry falls back to the server flag, and a null is_liked
                    // counts as not liked.
                    val isLiked = likedCommentIds[commentId] ?: (comment.is_liked == true)
                    val loadMoreTotal = comment.reply_count
                    val isBusy = busyCommentIds[commentId] ?: false
                    val likeCount = commentLikeCounts[commentId] ?: comment.like_count

                    // This is an optimistic toggle. For example, with not liked and a count of 3,
                    // the maps become liked and 4, and busy is set before the request. isBusy is
                    // read at composition, so the guard blocks taps only after the busy flag has
                    // caused a recomposition.
                    val onLikeClick: () -> Unit = Like@{
                        if (isBusy) return@Like
                        val previousLiked = isLiked
                        val previousCount = likeCount
                        val targetLiked = !previousLiked
                        likedCommentIds[commentId] = targetLiked
                        // The clamp keeps a count of 0 at 0 when unliking, instead of going to -1.
                        commentLikeCounts[commentId] =
                            (previousCount + if (targetLiked) 1 else -1).coerceAtLeast(0)
                        busyCommentIds[commentId] = true
                        // On success, the result's is_liked wins, then liked, then the target
                        // value, and the count falls back to the same clamped arithmetic. For
                        // example, a null result keeps liked and 4. On failure, the values
                        // captured before the tap are restored and a message is shown.
                        viewModel.toggleCommentLike(
                            commentId = commentId,
                            reqId = UUID.randomUUID().toString(),
                            onSuccess = { result ->
                                val liked = result?.is_liked
                                    ?: result?.liked
                                    ?: targetLiked
                                val count = result?.like_count
                                    ?: (previousCount + if (targetLiked) 1 else -1)
                                        .coerceAtLeast(0)
                                likedCommentIds[commentId] = liked
                                commentLikeCounts[commentId] = count
                                busyCommentIds[commentId] = false
                            },
                            onFailure = {
                                likedCommentIds[commentId] = previousLiked
                                commentLikeCounts[commentId] = previousCount
                                busyCommentIds[commentId] = false
                                showMsg(context, "点赞失败，请重试")
                            },
                        )
                    }

                    // A reply to a comment that has a non-blank parent id goes to that parent, so
                    // replies stay one level deep. Otherwise the reply goes to this comment.
                    val onReplyClick: () -> Unit = Replies@{
                        val parentId = comment.parentCommentId()
                            ?.takeIf { it.isNotBlank() }
                            ?: commentId

                        // A missing or blank nickname gives a null target name rather than an
                        // empty string.
                        val targetName = comment.author?.nickname?.takeIf { it.isNotBlank() }

                        replyToCommentId.value = parentId
                        replyToCommentName.value = targetName
                        showCommentInput.value = true
                    }

                    CommentItem(
                        comment = comment,
                        isLiked = isLiked,
                        likeCount = likeCount,
                        isBusy = isBusy,
                        imagePreviewState = commentImagePreviewState,
                        onReplyClick = onReplyClick,
                        onLikeClick = onLikeClick,
                    )

                    // A null replies list is treated as no inline replies.
                    val replies = comment.replies ?: emptyList()
                    val extraReplies = commentRepliesState.extraFor(commentId)
                    val isLoading = commentRepliesState.isLoading(commentId)
                    // Reply likes follow their own path. The block supplies the new liked flag and
                    // count, which are stored at once with busy set. On failure, both are inverted
                    // back. For example, liked true with a count of 5 reverts to false and 4, and
                    // the error text is shown. busyCommentIds is passed as the set of ids whose
                    // flag is true.
                    CommentRepliesBlock(
                        comment_id = commentId,
                        replyCount = loadMoreTotal,
                        initialReplies = replies,
                        extraReplies = extraReplies,
                        isLoading = isLoading,
                        onLoadMore = if (commentRepliesState.shouldShowLoadMore(comment)) {
                            {
                                // The load is launched on the caller's scope so that the
                                // suspending loadMore can start from a click, with a null
                                // afterCursor on every tap.
                                coroutineScope.launch {
                                    commentRepliesState.loadMore(
                                        comment_id = commentId,
                                        afterCursor = null,
                                    )
                                }
                            }
                        } else {
                            // A null callback tells CommentRepliesBlock that this comment has no
                            // load-more action.
                            null
                        },
                        likedCommentIds = likedCommentIds,
                        commentLikeCounts = commentLikeCounts,
                        busyCommentIds = busyCommentIds.filterValues { it }.keys,
                        onReplyLikeClick = { replyId, liked, count ->
                            likedCommentIds[replyId] = liked
                            commentLikeCounts[replyId] = count
                            busyCommentIds[replyId] = true
                            viewModel.toggleCommentLike(
                                commentId = replyId,
                                reqId = UUID.randomUUID().toString(),
                                onSuccess = {
                                    busyCommentIds[replyId] = false
                                },
                                onFailure = { error ->
                                    busyCommentIds[replyId] = false
                                    likedCommentIds[replyId] = !liked
                                    commentLikeCounts[replyId] = count + if (liked) -1 else 1
                                    showMsg(context, error)
                                },
                            )
                        },
                        onReplyToReplyClick = { targetId, targetName ->
                            replyToCommentId.value = targetId
                            replyToCommentName.value = targetName
                            showCommentInput.value = true
                        },
                        commentNicknameLookup = commentNicknameLookup,
                    )

                    // 非动态详情页时在评论之间画带左右缩进的分割线
                    if (!isMomentDetail) {
                        Divider(
                            modifier = Modifier.padding(start = 56.dp, end = 16.dp),
                            thickness = 1.dp,
                            color = Color(0xFFF5F5F5),
                        )
                    }
                }
            }
        }
    }
}
