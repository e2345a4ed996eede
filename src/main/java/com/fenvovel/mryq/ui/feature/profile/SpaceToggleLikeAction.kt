/*
 * A no-argument callback that toggles this topic's like state. It reads the topic's is_liked flag
 * at call time as the current status and reports the result through SpaceToggleLikeResult.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import com.fenvovel.mryq.api.content.TopicItem

internal class SpaceToggleLikeAction(
    private val spaceViewModel: SpaceViewModel,
    private val topic: TopicItem,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        this.spaceViewModel.toggleLike(targetType = "topic", targetId = this.topic.topic_id, currentStatus = this.topic.is_liked, onComplete = SpaceToggleLikeResult(this.context))
    }
}
