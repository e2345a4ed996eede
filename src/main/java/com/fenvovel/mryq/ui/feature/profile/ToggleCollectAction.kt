/*
 * Returns a click handler that toggles the activity's favourite through the space view model; a
 * null is_favorited counts as not favourited, and failures are shown as a toast.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import com.fenvovel.mryq.model.ActivityItem

internal fun ToggleCollectAction(
    item: ActivityItem,
    spaceViewModel: SpaceViewModel,
    context: Context
): () -> Unit = {
    val isFavorited = item.is_favorited == true
    spaceViewModel.toggleCollect(
        contentType = "activity",
        contentId = item.activity_id,
        isCollected = isFavorited,
        onResult = ToggleCollectResultCallback(context)
    )
}
