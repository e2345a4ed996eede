/*
 * Holds the nearby feed's content, distance and interest filters; no chosen interests means
 * interests are unlimited.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

data class FriendsCircleNearbyFilterState(
    val contentType: NearbyContentFilter = NearbyContentFilter.ALL,
    val distance: NearbyDistanceFilter = NearbyDistanceFilter.ALL,
    val interests: Set<String> = emptySet(),
) {
    val isInterestUnlimited: Boolean
        get() = interests.isEmpty()
}
