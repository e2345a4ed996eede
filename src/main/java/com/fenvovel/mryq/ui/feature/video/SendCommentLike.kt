/*
 * Maps the wanted liked state to a like or unlike action for one comment and returns the API
 * response with no error wrapping.
 */
package com.fenvovel.mryq.ui.feature.video

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.LikeCommentRequest
import com.fenvovel.mryq.network.ApiResponse

private suspend fun sendCommentLike(api: ContentApiService, commentId: String, nextLiked: Boolean): ApiResponse<Any?> {
    return api.likeComment(commentId, LikeCommentRequest(if (nextLiked) "like" else "unlike"))
}
