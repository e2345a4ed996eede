/*
 * Posts a comment or reply by packing the target type, target id, content and optional parentId
 * into one PostCommentRequest, so the target travels inside the request body rather than as a
 * separate argument.
 */
package com.fenvovel.mryq.ui.components

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.api.content.PostCommentRequest
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun postContentComment(
    commentApi: ContentApiService,
    targetType: String,
    targetId: String,
    content: String,
    parentId: String?,
): ApiResponse<CommentItem> =
    commentApi.postContentComment(
        PostCommentRequest(
            targetType = targetType,
            targetId = targetId,
            content = content,
            parentId = parentId,
        ),
    )
