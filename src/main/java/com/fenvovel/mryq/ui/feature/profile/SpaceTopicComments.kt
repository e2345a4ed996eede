/*
 * Loads a topic's comments by passing the topic id, with the fixed arguments 1 and 20, to the
 * content API.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.ApiResponse

suspend fun loadTopicComments(api: ContentApiService, topicId: String): ApiResponse<CommentListData> =
    api.getTopicComments(topicId, 1, 20)
