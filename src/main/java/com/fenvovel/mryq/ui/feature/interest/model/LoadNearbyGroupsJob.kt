/*
 * Suspend wrapper that forwards its arguments to loadNearbyGroupsInternal.
 */
package com.fenvovel.mryq.ui.feature.interest.model

internal suspend fun FriendViewModel.loadNearbyGroupsJob(lat: String, lng: String, radiusKm: Int?) {
    loadNearbyGroupsInternal(lat, lng, radiusKm)
}
