/*
 * Fetches the next page of comments for one content item and appends it to Compose state that the
 * caller owns. invoke raises the loading flag and requests page commentPage + 1 through
 * safeApiCall. On success it merges the new items, like flags and like counts into the existing
 * state; on error it only shows a failure toast. The loading flag is cleared after either outcome.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.collectCommentLikeState
import com.fenvovel.mryq.utils.CustomToast

internal class LoadMoreCommentsAction(
    private val context: Context,
    private val isLoadingMoreComments: MutableState<Boolean>,
    private val commentPage: MutableState<Int>,
    private val api: ContentApiService,
    private val commentContentType: String,
    private val courseId: String,
    private val comments: MutableState<List<CommentItem>>,
    private val commentHasMore: MutableState<Boolean>,
    private val commentTotal: MutableState<Int?>,
    private val likedCommentIds: MutableState<Map<String, Boolean>>,
    private val commentLikeCounts: MutableState<Map<String, Int>>,
) {
    suspend operator fun invoke() {
        isLoadingMoreComments.value = true
        val nextPage = commentPage.value + 1
        val result = safeApiCall {
            loadCommentsResult(api, commentContentType, courseId, nextPage)
        }

        when (result) {
            is NetworkResult.Success -> {
                val list = result.data?.list ?: emptyList()
                comments.value = comments.value + list
                // A page shorter than 20 items means there is nothing more to load.
                commentHasMore.value = list.size >= 20
                // The page counter advances only on success, so after a failed request the same
                // page is requested again.
                commentPage.value = nextPage
                // The total is set only once, from the first page loaded here that reports one,
                // and later pages leave it alone.
                if (commentTotal.value == null) {
                    commentTotal.value = result.data?.total
                }
                val (loadedLikeState, loadedLikeCounts) = collectCommentLikeState(list)
                // Map plus merges the two maps, and an id that is already present takes the newly
                // loaded value.
                likedCommentIds.value += loadedLikeState
                commentLikeCounts.value += loadedLikeCounts
            }
            is NetworkResult.Error -> {
                CustomToast.failure(context, result.exception.message ?: "加载更多失败")
            }
        }
        isLoadingMoreComments.value = false
    }
}
