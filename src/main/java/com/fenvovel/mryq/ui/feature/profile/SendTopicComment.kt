/*
 * Posts a comment on a topic post and returns the API response without inspecting it.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.PostCommentBody
import com.fenvovel.mryq.network.ApiResponse

/** 发送临时话题动态评论，parentId 为被回复的评论 ID。 */
internal suspend fun sendTopicComment(
    commentApi: ContentApiService,
    commentTargetId: String,
    commentText: String,
    parentId: String?,
): ApiResponse<Any> {
    // parentId goes into replyToCommentId unchanged, including when it is null.
    return commentApi.postTopicPostComment(
        topicPostId = commentTargetId,
        body = PostCommentBody(content = commentText, replyToCommentId = parentId),
    )
}
