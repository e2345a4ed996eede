/*
 * Requests comments for a target type and id from the content API, always with the fixed arguments
 * 1 and 20, and returns the response unchanged.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun fetchSpaceComments(
    commentApi: ContentApiService,
    targetType: String,
    targetId: String
): ApiResponse<CommentListData> = commentApi.getContentComments(targetType, targetId, 1, 20)
