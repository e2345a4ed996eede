/*
 * Starts the activity and group fetches concurrently in the given scope, and clears the items and
 * error of any kind not requested. It returns only after every started fetch has finished.
 */
package com.fenvovel.mryq.ui.feature.interest.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun FriendViewModel.loadNearbyContentBody(
    scope: CoroutineScope,
    needActivityFetch: Boolean,
    needGroupFetch: Boolean,
    lat: String,
    lng: String,
    contentTypeParam: String?,
    radiusKm: Int?
) {
    // Both async jobs start before either await, so the two fetches overlap.
    val activityDeferred = if (needActivityFetch) {
        scope.async { loadNearbyActivitiesJob(lat, lng, contentTypeParam) }
    } else {
        setNearbyActivityItems(emptyList())
        setNearbyContentError(null)
        null
    }
    val groupDeferred = if (needGroupFetch) {
        scope.async { loadNearbyGroupsJob(lat, lng, radiusKm) }
    } else {
        setNearbyGroupItems(emptyList())
        setNearbyGroupsError(null)
        null
    }
    // If a fetch fails, await rethrows its exception to the caller.
    activityDeferred?.await()
    groupDeferred?.await()
}
