/*
 * Requests one page of comments for a program, forwarding the content type, the program id and the
 * page number with a fixed page size of 20, and returns the response unchecked.
 */
package com.fenvovel.mryq.ui.feature.springgala

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.ApiResponse

/**
 * 加载某节目的评论列表（分页）
 */
private suspend fun fetchCommentPage(
    api: ContentApiService,
    commentContentType: String,
    p: ProgramItem,
    nextPage: Int,
): ApiResponse<CommentListData> {
    return api.getCommentsForContent(
        commentContentType,
        p.id,
        nextPage,
        20,
    )
}
