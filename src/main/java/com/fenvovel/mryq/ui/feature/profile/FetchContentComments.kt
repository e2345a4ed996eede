package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.ApiResponse

/** 拉取普通内容评论分页数据。 */
internal suspend fun fetchContentComments(
    commentApi: ContentApiService,
    targetType: String,
    targetId: String,
    nextPage: Int,
): ApiResponse<CommentListData> = commentApi.getContentComments(
    targetType = targetType,
    targetId = targetId,
    page = nextPage,
    pageSize = 20,
)
