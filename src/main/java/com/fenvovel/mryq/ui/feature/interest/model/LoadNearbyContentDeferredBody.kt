/*
 * Suspend wrapper that passes location, content type and radius to loadNearbyContentInternal.
 */
package com.fenvovel.mryq.ui.feature.interest.model

internal suspend fun FriendViewModel.loadNearbyContentDeferredBody(
    lat: String,
    lng: String,
    contentTypeParam: String?,
    radiusKm: Int?
) {
    loadNearbyContentInternal(lat, lng, contentTypeParam, radiusKm)
}
