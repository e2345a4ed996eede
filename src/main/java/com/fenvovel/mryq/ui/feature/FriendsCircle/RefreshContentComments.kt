/*
 * Reloads page 1 with 20 comments through getContentComments, matching the fallback branch
 * loadMoreComments takes for all other target types.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.ApiResponse

suspend fun refreshContentComments(commentApi: ContentApiService, targetType: String, targetId: String): ApiResponse<CommentListData> {
    return commentApi.getContentComments(targetType, targetId, page = 1, size = 20)
}
