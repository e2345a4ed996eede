/*
 * A no-argument callback that marks its topic as pending deletion by storing it in shared state;
 * it deletes nothing itself.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.content.TopicItem

internal class SpaceDeleteTopicAction(
    private val topic: TopicItem,
    private val pendingDeleteTopic: MutableState<TopicItem?>,
) : Function0<Unit> {
    override fun invoke() {
        pendingDeleteTopic.value = this.topic
    }
}
