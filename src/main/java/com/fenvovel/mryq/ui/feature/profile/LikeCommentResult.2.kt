package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.LikeCommentRequest
import com.fenvovel.mryq.network.ApiResponse

/** 执行点赞 / 取消点赞接口调用。 */
internal suspend fun likeCommentResult(
    commentApi: ContentApiService,
    commentId: String,
    nextLiked: Boolean,
): ApiResponse<Any> = commentApi.likeComment(
    commentId = commentId,
    body = LikeCommentRequest(action = if (nextLiked) "like" else "unlike"),
)
