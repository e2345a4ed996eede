/*
 * Reloads page 1 of topic comments, 20 per page, through the endpoint loadMoreComments uses for
 * the topic type.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.ApiResponse

suspend fun refreshTopicComments(commentApi: ContentApiService, targetId: String): ApiResponse<CommentListData> {
    return commentApi.getTopicComments(targetId, page = 1, size = 20)
}
