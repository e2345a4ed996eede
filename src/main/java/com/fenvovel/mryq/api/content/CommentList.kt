/*
 * Holds one list of comment items, which defaults to empty when constructed without one.
 */
package com.fenvovel.mryq.api.content

import com.fenvovel.mryq.model.CommentItem

data class CommentList(
    val list: List<CommentItem> = emptyList()
)
