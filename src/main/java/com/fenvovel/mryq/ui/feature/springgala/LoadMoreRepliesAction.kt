/*
 * Loads the next page of replies for one comment by launching CommentRepliesState.loadMore in the
 * given scope, so the click handler returns without waiting for it.
 */
package com.fenvovel.mryq.ui.feature.springgala

import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.ui.components.CommentRepliesState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LoadMoreRepliesAction(
    private val coroutineScope: CoroutineScope,
    private val commentRepliesState: CommentRepliesState,
    private val comment: CommentItem
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            commentRepliesState.loadMore(comment)
        }
    }
}
