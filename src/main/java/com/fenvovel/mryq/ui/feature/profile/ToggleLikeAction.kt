/*
 * Returns a click handler that toggles the activity's like through the space view model; a null
 * is_liked counts as not liked.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import com.fenvovel.mryq.model.ActivityItem

internal fun ToggleLikeAction(
    item: ActivityItem,
    spaceViewModel: SpaceViewModel,
    context: Context
): () -> Unit = {
    val isLiked = item.is_liked == true
    spaceViewModel.toggleLike(
        contentType = "activity",
        contentId = item.activity_id,
        isLiked = isLiked,
        onResult = ToggleLikeResultCallback(context)
    )
}
