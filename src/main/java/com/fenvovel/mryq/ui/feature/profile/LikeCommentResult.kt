package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.LikeCommentRequest

/**
 * Sends the target state, "like" or "unlike", rather than a toggle.
 */
suspend fun likeCommentResult(
    api: ContentApiService,
    commentId: String,
    nextLiked: Boolean
) = api.likeComment(commentId, LikeCommentRequest(if (nextLiked) "like" else "unlike"))
