package com.fenvovel.mryq.ui.feature.video

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.VideoCommentItem
import com.fenvovel.mryq.network.ApiResponse
import com.google.gson.annotations.SerializedName
import retrofit2.Response

/**
 * One page of the video comment sheet. A missing list reads as empty; total may be unknown (null).
 */
data class VideoCommentPage(
    @SerializedName(value = "list", alternate = ["items", "comments"])
    val items: List<VideoCommentItem> = emptyList(),
    @SerializedName(value = "has_more", alternate = ["hasMore"])
    val hasMore: Boolean = false,
    val page: Int = 0,
    val total: Int? = null
)

/** Fetches one page of comments for the content being watched (20 a page). */
internal suspend fun fetchVideoPageComments(
    api: ContentApiService,
    contentType: String,
    contentId: String,
    page: Int
): Response<ApiResponse<VideoCommentPage>> =
    api.getVideoComments(contentType = contentType, contentId = contentId, page = page)

/**
 * Takes the like flag and count that the server reports for each comment of a page. A comment
 * with no liked flag counts as not liked, one with no count as 0.
 */
internal fun mergeCommentLikeState(
    items: List<VideoCommentItem>,
    setLikedCommentIds: (Map<String, Boolean>) -> Unit,
    setCommentLikeCounts: (Map<String, Int>) -> Unit
) {
    setLikedCommentIds(items.associate { it.id to (it.liked == true) })
    setCommentLikeCounts(items.associate { it.id to (it.likeCount ?: 0) })
}
