package com.fenvovel.mryq.ui.components

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.api.content.PostCommentBody
import com.fenvovel.mryq.network.ApiResponse

/**
 * 通用内容评论：按 [normalizedType] 与 [targetId] 提交。
 */
internal suspend fun postContentCommentForType(
    commentApi: ContentApiService,
    normalizedType: String,
    targetId: String,
    content: String,
    parentId: String?,
): ApiResponse<CommentItem> =
    commentApi.postCommentForContent(
        normalizedType,
        targetId,
        PostCommentBody(content = content, parentId = parentId),
    )
