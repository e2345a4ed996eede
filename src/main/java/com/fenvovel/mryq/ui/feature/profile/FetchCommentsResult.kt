/*
 * Fetches one page of comments for the given content, with the page size fixed at 20.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.content.ContentApiService

suspend fun fetchCommentsResult(
    api: ContentApiService,
    commentContentType: String,
    courseId: String,
    nextPage: Int
) = api.getCommentsForContent(commentContentType, courseId, nextPage, 20)
