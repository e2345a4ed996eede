/*
 * Renders an activity's registration section, forwarding the callback that opens the full
 * registration list and the one that opens a user's profile by string ID.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.fenvovel.mryq.model.ActivityItem

internal class ActivityDetailRegistrationItem(
    private val activity: ActivityItem,
    private val openRegistrationList: () -> Unit,
    private val openUserProfile: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.ActivityDetailRegistrationItem() {
        ActivityDetailRegistrationSection(
            activity = activity,
            openRegistrationList = openRegistrationList,
            openUserProfile = openUserProfile
        )
    }
}
