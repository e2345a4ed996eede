/*
 * Fetches one page of topic comments through getTopicComments. It takes only a targetId and
 * nextPage, with no targetType.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.ApiResponse

/**
 * 拉取话题评论
 */
suspend fun fetchTopicComments(
    service: ContentApiService,
    targetId: String,
    nextPage: Int
): ApiResponse<CommentListData> {
    // The last argument is always 20.
    return service.getTopicComments(targetId, nextPage, 20)
}
