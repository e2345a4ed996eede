/*
 * Loads the nearby tab by resolving the content filter and the stored location. It then runs the
 * friends fetch and the activity/group fetch concurrently in the caller's scope, and clears
 * whichever section the filter leaves out. On refresh it sets the refreshing flag and resets the
 * page to 1. The finally block clears the flag again even if a fetch throws.
 */
package com.fenvovel.mryq.ui.feature.interest.model

import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.ui.feature.FriendsCircle.NearbyContentFilter
import com.fenvovel.mryq.ui.feature.FriendsCircle.resolveNearbyContentFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun FriendViewModel.loadNearbyTabBody(
    scope: CoroutineScope,
    isRefresh: Boolean,
    radiusKm: Int?,
    contentType: NearbyContentFilter
) {
    if (isRefresh) {
        setNearbyRefreshing(true)
        setCurrentNearbyPage(1)
    }
    try {
        setNearbyRadiusKm(radiusKm)
        val filter = resolveNearbyContentFilter(contentType)
        val (lat, lng) = AuthStorage.resolveLatLngStrings()
        val radiusStr = radiusKm?.toString()

        // ALL fetches both sections. FRIEND fetches only friends. ACTIVITY or GROUP fetch only
        // content, and contentTypeParam narrows that fetch to one kind.
        val needFriends = filter == NearbyContentFilter.ALL || filter == NearbyContentFilter.FRIEND
        val needContent = filter == NearbyContentFilter.ALL ||
            filter == NearbyContentFilter.ACTIVITY ||
            filter == NearbyContentFilter.GROUP
        val contentTypeParam = when (filter) {
            NearbyContentFilter.ACTIVITY -> "activity"
            NearbyContentFilter.GROUP -> "group"
            else -> null
        }

        val friendsDeferred = if (needFriends) {
            scope.async {
                loadNearbyFriendsJob(lat, lng, radiusStr)
            }
        } else {
            setNearbyFriends(emptyList())
            setNearbyFriendsError(null)
            null
        }
        val contentDeferred = if (needContent) {
            scope.async {
                loadNearbyContentDeferredBody(lat, lng, contentTypeParam, radiusKm)
            }
        } else {
            setNearbyActivityItems(emptyList())
            setNearbyGroupItems(emptyList())
            setNearbyContentError(null)
            setNearbyGroupsError(null)
            null
        }
        // Awaiting both keeps this function suspended until each fetch has ended, and rethrows a
        // failed fetch's exception.
        friendsDeferred?.await()
        contentDeferred?.await()
    } finally {
        if (isRefresh) {
            setNearbyRefreshing(false)
        }
    }
}
