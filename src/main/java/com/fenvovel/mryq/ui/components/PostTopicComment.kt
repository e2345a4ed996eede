package com.fenvovel.mryq.ui.components

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.PostCommentBody
import com.fenvovel.mryq.network.ApiResponse

/**
 * Sends the comment through the topic-post endpoint; parentId is passed on as given, null
 * included.
 */
private suspend fun postTopicComment(
    commentApi: ContentApiService,
    topicPostId: String,
    content: String,
    parentId: String?,
): ApiResponse<Any?> =
    commentApi.postTopicPostComment(topicPostId, PostCommentBody(content = content, parentId = parentId))
