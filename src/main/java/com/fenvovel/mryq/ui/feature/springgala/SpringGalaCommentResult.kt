/*
 * Wraps one content-API call that requests the first page of comments for the given program item,
 * keyed by the content type supplied at construction.
 */
package com.fenvovel.mryq.ui.feature.springgala

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.ApiResponse

internal class SpringGalaCommentResult(
    private val api: ContentApiService,
    private val commentContentType: String,
    private val item: ProgramItem,
) {
    /**
     * Page 1 and size 20 are fixed, so every call repeats the same request.
     */
    suspend operator fun invoke(): ApiResponse<CommentListData> =
        api.getCommentsForContent(commentContentType, item.id, 1, 20)
}
