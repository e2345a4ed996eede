/*
 * Wraps one comment post as a suspend function object. SendCommentAction builds it inside
 * safeApiCall and invokes it there, passing a null parentId for a top-level comment and an id for
 * a reply.
 */
package com.fenvovel.mryq.ui.feature.interest

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.PostCommentBody
import com.fenvovel.mryq.network.ApiResponse

internal class PostCommentCall(
    private val api: ContentApiService,
    private val commentContentType: String,
    private val courseId: String,
    private val content: String,
    private val parentId: String?,
) : suspend () -> ApiResponse<Any> {
    override suspend fun invoke(): ApiResponse<Any> {
        return api.postCommentForContent(
            commentContentType,
            courseId,
            PostCommentBody(content = content, parentId = parentId),
        )
    }
}
