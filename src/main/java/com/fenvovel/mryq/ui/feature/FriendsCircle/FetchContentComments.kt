/*
 * Fetches one comment page the same way as fetchCommentsForContent, but through the service's
 * getContentComments call instead.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.ApiResponse

/**
 * 拉取内容评论（getContentComments）
 */
suspend fun fetchContentComments(
    service: ContentApiService,
    targetType: String,
    targetId: String,
    nextPage: Int
): ApiResponse<CommentListData> {
    // targetType, targetId and nextPage are passed unchanged, and 20 is always the last argument.
    return service.getContentComments(targetType, targetId, nextPage, 20)
}
