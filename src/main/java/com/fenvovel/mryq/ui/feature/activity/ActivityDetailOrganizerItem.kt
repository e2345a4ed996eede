/*
 * Renders the organizer card for an activity, tappable only outside preview mode. A tap opens the
 * organizer's space route, or shows a warning toast when no organizer ID is available.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.utils.CustomToast

internal class ActivityDetailOrganizerItem(
    private val isPreview: Boolean,
    private val activity: ActivityItem,
    private val onNavigate: (String) -> Unit,
    private val context: Context,
) {
    @Composable
    fun LazyItemScope.ActivityDetailOrganizerItem() {
        ActivityDetailOrganizerCard(
            activity = activity,
            onClick = remember(activity, onNavigate, context) {
                {
                    // A null ID becomes empty, so a missing or empty ID reaches the toast; an ID
                    // of 42 navigates to space/42.
                    val uid = activity.organizer_id.orEmpty()
                    if (uid.isNotEmpty()) {
                        onNavigate("space/$uid")
                    } else {
                        CustomToast.warning(context, "无法获取用户ID")
                    }
                }
            },
            clickable = !isPreview
        )
    }
}
