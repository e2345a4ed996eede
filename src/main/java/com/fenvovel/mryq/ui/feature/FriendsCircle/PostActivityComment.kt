/*
 * Posts a comment or reply on an activity by packing the text and optional parent id into a
 * PostCommentBody, returning the response unwrapped.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.PostCommentBody
import com.fenvovel.mryq.network.ApiResponse

suspend fun postActivityComment(commentApi: ContentApiService, targetId: String, content: String, parentId: String?): ApiResponse<Any> {
    return commentApi.postActivityComment(targetId, PostCommentBody(content = content, parentId = parentId))
}
