package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.ApiResponse

/** 拉取临时话题动态评论分页数据。 */
internal suspend fun fetchTopicComments(
    commentApi: ContentApiService,
    targetId: String,
    nextPage: Int,
): ApiResponse<CommentListData> = commentApi.getTopicComments(
    topicId = targetId,
    page = nextPage,
    pageSize = 20,
)
