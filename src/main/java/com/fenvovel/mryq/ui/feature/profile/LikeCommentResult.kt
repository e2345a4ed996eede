package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.LikeCommentRequest
import com.fenvovel.mryq.network.ApiResponse

/**
 * Sends the target state, "like" or "unlike", rather than a toggle.
 */
/** 执行点赞 / 取消点赞接口调用。 */
internal suspend fun likeCommentResult(
    api: ContentApiService,
    commentId: String,
    nextLiked: Boolean
): ApiResponse<Any> = api.likeComment(commentId = commentId, body = LikeCommentRequest(action = if (nextLiked) "like" else "unlike"))
