/*
 * Posts a comment or reply on a topic post by sending the topic post id together with a
 * PostCommentBody that holds the content and optional parentId.
 */
package com.fenvovel.mryq.ui.components

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.api.content.PostCommentBody
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun postTopicComment(
    commentApi: ContentApiService,
    topicPostId: String,
    content: String,
    parentId: String?,
): ApiResponse<CommentItem> =
    commentApi.postTopicPostComment(topicPostId, PostCommentBody(content = content, parentId = parentId))
