/*
 * A no-argument callback that asks the view model to toggle this topic's collect state, starting
 * from the status captured at construction, and reports the result through
 * SpaceToggleCollectResult.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import com.fenvovel.mryq.api.content.TopicItem

internal class SpaceToggleCollectAction(
    private val spaceViewModel: SpaceViewModel,
    private val topic: TopicItem,
    private val collected: Boolean,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        this.spaceViewModel.toggleCollect("topic", this.topic.topic_id, this.collected, SpaceToggleCollectResult(this.context))
    }
}
