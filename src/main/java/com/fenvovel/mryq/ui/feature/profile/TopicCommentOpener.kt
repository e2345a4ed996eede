/*
 * Callback that points the shared comment sheet at one feed item as a "topic" and then opens it.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.api.content.FeedItemData

internal class TopicCommentOpener(
    private val feedData: FeedItemData,
    private val commentTargetId: MutableState<String?>,
    private val commentTargetType: MutableState<String?>,
    private val showCommentSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val itemId = feedData.id
        // A null or blank id leaves all three states unchanged, so the sheet stays closed.
        if (!itemId.isNullOrBlank()) {
            commentTargetId.value = itemId
            commentTargetType.value = "topic"
            showCommentSheet.value = true
        }
    }
}
