/*
 * Renders one list entry as a SpaceActivityCard, sending likes to the view model and opening the
 * comment sheet through three state holders the caller owns.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.model.ActivityItem

internal class SpaceActivityItemContent(
    private val items: List<ActivityItem>,
    private val onNavigate: (NavRoute) -> Unit,
    private val spaceViewModel: SpaceViewModel,
    private val context: Context,
    private val commentTargetIdState: MutableState<String?>,
    private val commentTargetTypeState: MutableState<String?>,
    private val showCommentSheetState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws, so the caller's item count has to match
        // this list.
        val item = items[index]
        // Comment sets the target id and type before raising the sheet flag, so the sheet opens
        // with its target filled.
        SpaceActivityCard(
            item = item,
            onNavigate = onNavigate,
            onLike = { spaceViewModel.toggleActivityLike(item.activity_id) },
            onComment = {
                commentTargetIdState.value = item.activity_id
                commentTargetTypeState.value = "activity"
                showCommentSheetState.value = true
            },
            onFavorite = { safeToast(context, "已收藏该活动动态") },
        )
    }
}
