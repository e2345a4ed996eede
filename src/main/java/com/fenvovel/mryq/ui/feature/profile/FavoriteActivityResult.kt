/*
 * Fetches one activity's detail for the favorites screen and returns the repository's result
 * unchanged.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.network.NetworkResult

internal suspend fun loadFavoriteActivityResult(
    activityId: String
): NetworkResult<ActivityItem> {
    // A new repository is built on every call, so nothing is shared between loads.
    val repository = ActivityRemoteRepository()
    return repository.getActivityDetail(activityId)
}
