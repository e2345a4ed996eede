/*
 * A no-argument callback that points the comment sheet at this topic: it sets the target id to the
 * topic's id and the type to "topic", then raises the sheet flag.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.content.TopicItem

internal class SpaceOpenCommentAction(
    private val topic: TopicItem,
    private val commentTargetId: MutableState<String?>,
    private val commentTargetType: MutableState<String?>,
    private val showCommentSheet: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        this.commentTargetId.value = this.topic.topic_id
        this.commentTargetType.value = "topic"
        this.showCommentSheet.value = true
    }
}
