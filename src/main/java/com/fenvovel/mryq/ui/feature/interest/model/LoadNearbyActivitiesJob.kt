/*
 * Suspend wrapper that forwards its arguments to loadNearbyActivitiesInternal.
 */
package com.fenvovel.mryq.ui.feature.interest.model

internal suspend fun FriendViewModel.loadNearbyActivitiesJob(
    lat: String,
    lng: String,
    type: String?
) {
    loadNearbyActivitiesInternal(lat, lng, type)
}
