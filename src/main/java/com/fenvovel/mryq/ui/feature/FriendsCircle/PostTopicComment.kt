/*
 * Posts a comment or reply on a topic post; no safeApiCall wraps the request, so handling its
 * outcome is left to the caller.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.PostCommentBody
import com.fenvovel.mryq.network.ApiResponse

suspend fun postTopicComment(commentApi: ContentApiService, targetId: String, content: String, parentId: String?): ApiResponse<Any> {
    return commentApi.postTopicPostComment(targetId, PostCommentBody(content = content, parentId = parentId))
}
