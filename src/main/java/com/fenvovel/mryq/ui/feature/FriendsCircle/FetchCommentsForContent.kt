/*
 * Fetches one page of comments for a target by forwarding targetType, targetId and nextPage to the
 * service's getCommentsForContent call.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.ApiResponse

/**
 * 拉取内容评论（getCommentsForContent）
 */
suspend fun fetchCommentsForContent(
    service: ContentApiService,
    targetType: String,
    targetId: String,
    nextPage: Int
): ApiResponse<CommentListData> {
    // The last argument is always 20, whatever the caller passes.
    return service.getCommentsForContent(targetType, targetId, nextPage, 20)
}
