/*
 * Registration flags for a favorited activity, defaulting to unregistered, not ended and no
 * activity.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.model.ActivityItem

internal data class FavoriteActivityRegistrationState(
    val isRegistered: Boolean = false,
    val isRegistrationEnded: Boolean = false,
    val activity: ActivityItem? = null,
)
