/*
 * Suspend wrapper that forwards its arguments to loadNearbyFriendsInternal.
 */
package com.fenvovel.mryq.ui.feature.interest.model

internal suspend fun FriendViewModel.loadNearbyFriendsJob(lat: String, lng: String, radiusParam: String?) {
    loadNearbyFriendsInternal(lat, lng, radiusParam)
}
