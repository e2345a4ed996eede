/*
 * Builds the request for one page of comments on a course and sends it through the content API
 * service. CommentPageRequest holds the content type, course id and page number and sends them
 * when invoked; loadCommentsResult is a one-shot wrapper that constructs a request and invokes it
 * at once.
 */
package com.fenvovel.mryq.ui.feature.interest

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.ApiResponse

internal class CommentPageRequest(
    private val api: ContentApiService,
    private val commentContentType: String,
    private val courseId: String,
    private val nextPage: Int
) {

    suspend operator fun invoke(): ApiResponse<CommentListData> {
        return api.getCommentsForContent(
            commentContentType,
            courseId,
            nextPage,
            20
        )
    }
}

/** One page (20 comments) of [courseId]'s comments, as [LoadMoreCommentsAction] asks for it. */
internal suspend fun loadCommentsResult(
    api: ContentApiService,
    commentContentType: String,
    courseId: String,
    nextPage: Int
): ApiResponse<CommentListData> = CommentPageRequest(api, commentContentType, courseId, nextPage)()
