package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import com.fenvovel.mryq.model.ActivityItem

/**
 * A null is_favorited counts as not collected when choosing the toggle direction.
 */
internal fun ToggleCollectAction(
    item: ActivityItem,
    spaceViewModel: SpaceViewModel,
    context: Context
): () -> Unit = {
    val isFavorited = item.is_favorited == true
    spaceViewModel.toggleCollect(
        targetType = "activity",
        targetId = item.activity_id,
        isCurrentlyCollected = isFavorited,
        onResult = ToggleCollectResultCallback(context)
    )
}
