/*
 * Fetches topic comments via getTopicComments with fixed arguments 1 and 20, sending no content
 * type.
 */
package com.fenvovel.mryq.ui.feature.video

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.ApiResponse

suspend fun fetchTopicComments(
    service: ContentApiService,
    targetId: String
): ApiResponse<CommentListData> = service.getTopicComments(targetId, 1, 20)
