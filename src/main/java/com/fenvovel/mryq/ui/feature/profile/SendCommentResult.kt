/*
 * Posts the comment text together with parentId to the given content type and ID, and returns
 * whatever that API call returns.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.PostCommentBody

suspend fun sendCommentResult(
    api: ContentApiService,
    commentContentType: String,
    courseId: String,
    content: String,
    parentId: String
) = api.postCommentForContent(commentContentType, courseId, PostCommentBody(content, parentId))
