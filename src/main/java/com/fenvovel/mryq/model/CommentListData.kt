/*
 * Holds one page of comments, with optional page number, page size and total count.
 */
package com.fenvovel.mryq.model

data class CommentListData(
    val list: List<CommentItem> = emptyList(),
    val page: Int? = null,
    val page_size: Int? = null,
    val total: Int? = null
)
