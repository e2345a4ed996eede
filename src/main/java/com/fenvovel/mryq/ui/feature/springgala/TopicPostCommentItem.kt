package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Adds one list item holding the comment count header.
 */
internal fun LazyListScope.topicPostCommentItem(
    commentTotal: Int
) {
    item {
        MomentPostCommentHeader(commentTotal)
    }
}
