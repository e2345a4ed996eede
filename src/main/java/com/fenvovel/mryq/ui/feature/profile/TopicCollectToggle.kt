/*
 * Callback that asks the view model to toggle the collected state of one feed item as a "topic",
 * passing in the current state. On failure it shows a toast with the returned message, or a
 * default text if there is none.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context

import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.utils.CustomToast

internal class TopicCollectToggle(
    private val feedData: FeedItemData,
    private val spaceViewModel: SpaceViewModel,
    private val context: Context
) : (Boolean) -> Unit {
    override fun invoke(isCollected: Boolean) {
        val itemId = feedData.id
        // A null or blank id skips the request silently, so no toast appears either.
        if (!itemId.isNullOrBlank()) {
            spaceViewModel.toggleCollect(contentType = "topic", contentId = itemId, isCollected = isCollected) { success, msg ->
                if (!success) {
                    CustomToast.failure(context, msg ?: "操作失败")
                }
            }
        }
    }
}
