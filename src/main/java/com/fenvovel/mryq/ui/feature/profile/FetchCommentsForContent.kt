package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.ApiResponse

/**
 * 按内容类型拉取课程评论的第一页（每页 20 条）。
 */
suspend fun fetchCommentsForContent(
    api: ContentApiService,
    commentContentType: String,
    courseId: String,
): ApiResponse<CommentListData> = api.getCommentsForContent(commentContentType, courseId, 1, 20)
