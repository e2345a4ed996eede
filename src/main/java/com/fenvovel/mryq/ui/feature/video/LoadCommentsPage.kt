/*
 * Fetches one page of up to 20 comments for a target and merges it into shared Compose state. The
 * content type picks the endpoint. A success appends the items, advances the page, records the
 * total once and merges the per-comment like state. A failure only shows a toast, and
 * isLoadingMoreComments is reset to false in both outcomes.
 */
package com.fenvovel.mryq.ui.feature.video

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.collectCommentLikeState
import com.fenvovel.mryq.utils.CustomToast

internal class LoadCommentsPage(
    private val nextPage: Int,
    private val commentCountById: SnapshotStateMap<String, Int>,
    private val targetId: String,
    private val context: Context,
    private val activeContentType: State<String>,
    private val api: ContentApiService,
    private val comments: MutableState<List<CommentItem>>,
    private val commentHasMore: MutableState<Boolean>,
    private val commentPage: MutableState<Int>,
    private val commentTotal: MutableState<Int?>,
    private val likedCommentIds: MutableState<Map<String, Boolean>>,
    private val commentLikeCounts: MutableState<Map<String, Int>>,
    private val isLoadingMoreComments: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val currentType = activeContentType.value
        val result = when (currentType) {
            "topic" -> safeApiCall { api.getTopicComments(targetId, nextPage, 20) }
            "sf_program", "course" -> safeApiCall {
                api.getCommentsForContent(activeContentType.value, targetId, nextPage, 20)
            }
            else -> safeApiCall { api.getContentComments(activeContentType.value, targetId, nextPage, 20) }
        }
        if (result is NetworkResult.Success) {
            val payload = result.data
            val list = payload?.list.orEmpty()
            comments.value = comments.value + list
            // A full page suggests more may follow: 20 items sets hasMore to true and 13 sets it
            // to false.
            commentHasMore.value = list.size >= 20
            commentPage.value = nextPage
            // Only the first successful page sets the total, so later pages cannot overwrite it.
            if (commentTotal.value == null) {
                commentTotal.value = payload?.total
            }
            // Merging with + lets values from this page replace earlier entries for the same
            // comment id.
            val likeState = list.collectCommentLikeState()
            likedCommentIds.value = likedCommentIds.value + likeState.first
            commentLikeCounts.value = commentLikeCounts.value + likeState.second
            // Falls back to the loaded count when no total is known, so 40 items after two pages
            // with a null total records 40.
            commentCountById[targetId] = commentTotal.value ?: comments.value.size
        } else if (result is NetworkResult.Error) {
            CustomToast.failure(context, result.exception.message ?: "\u52a0\u8f7d\u8bc4\u8bba\u5931\u8d25")
        }
        isLoadingMoreComments.value = false
    }
}
