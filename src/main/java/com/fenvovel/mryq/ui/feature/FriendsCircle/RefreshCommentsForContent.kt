/*
 * Reloads page 1 with 20 comments through getCommentsForContent, the endpoint loadMoreComments
 * uses for sf_program and course targets.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.ApiResponse

suspend fun refreshCommentsForContent(commentApi: ContentApiService, targetType: String, targetId: String): ApiResponse<CommentListData> {
    return commentApi.getCommentsForContent(targetType, targetId, page = 1, size = 20)
}
