/*
 * Callback that requests a like toggle for one feed item, always as a "topic" whatever its own
 * type, passing in the current liked state. On failure it shows a toast with the returned message,
 * or a default text if there is none.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import android.util.Log

import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.utils.CustomToast

internal class TopicLikeToggle(
    private val feedData: FeedItemData,
    private val spaceViewModel: SpaceViewModel,
    private val context: Context
) : (Boolean) -> Unit {
    override fun invoke(isLiked: Boolean) {
        val itemId = feedData.id
        // A null or blank id does nothing: no log line, no request.
        if (!itemId.isNullOrBlank()) {
            // Logs the item's raw type next to the fixed "topic" type used for the request.
            Log.d("SpaceScreen", "feed like: id=$itemId, type=topic, isLiked=$isLiked, rawType=${feedData.type}")
            spaceViewModel.toggleLike(targetType = "topic", targetId = itemId, currentStatus = isLiked) { success, msg ->
                if (!success) {
                    CustomToast.failure(context, msg ?: "操作失败")
                }
            }
        }
    }
}
