/*
 * Fetches the first page of comments, twenty per page, for a course from the content API and
 * returns the raw response without handling failure.
 */
package com.fenvovel.mryq.ui.feature.interest

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.ApiResponse

@Suppress("UNUSED")
internal suspend fun fetchCourseComments(api: ContentApiService, commentContentType: String, courseId: String): ApiResponse<CommentListData> {
                return api.getCommentsForContent(contentType = commentContentType, contentId = courseId, page = 1, pageSize = 20)
            }
