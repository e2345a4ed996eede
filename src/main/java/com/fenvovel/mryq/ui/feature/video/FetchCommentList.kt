/*
 * Requests comments for a target under a fixed content type with the constant arguments 1 and 1,
 * returning the service's response unchanged.
 */
package com.fenvovel.mryq.ui.feature.video

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.ApiResponse

suspend fun fetchCommentList(service: ContentApiService, targetId: String): ApiResponse<CommentListData> {
    return service.getCommentsForContent("sf_program", targetId, 1, 1)
}
