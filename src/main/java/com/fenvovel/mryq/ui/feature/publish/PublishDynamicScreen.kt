package com.fenvovel.mryq.ui.feature.publish

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.fenvovel.mryq.auth.AuthStorage
import com.talsatec.silverhair.manager.AmapLocationResult
import com.talsatec.silverhair.manager.AppLocationFetcher
import com.talsatec.silverhair.manager.LocationCoordinateValidator

private const val MaxMomentImages = 9
private const val MomentContentMaxLength = 100

// Uses the given coordinates when acceptable, otherwise a realtime fix, then the last
// stored coordinates, and finally the stored fallback coordinates.
private suspend fun resolveMomentPublishLocation(
    context: android.content.Context,
    latitude: Double?,
    longitude: Double?,
): MomentPublishLocation {
    val pair =
        when {
            // Both values must be present; one missing falls through to lookup.
            latitude != null && longitude != null &&
                LocationCoordinateValidator.isAcceptableForUpload(latitude, longitude) ->
                latitude to longitude
            else -> {
                AppLocationFetcher.locateRealtime(
                    context,
                    "publish-moment-coords",
                    false,
                    3,
                    15000L,
                )?.let { it.lat to it.lng }
                    ?: AuthStorage.getLastLatLng()
                        ?.let { (lat, lng) -> if (LocationCoordinateValidator.isAcceptableForUpload(lat, lng)) lat to lng else null }
                    ?: AuthStorage.resolveLatLngDoubles()
            }
        }
    return MomentPublishLocation(lat = pair.first, lng = pair.second)
}

private fun grantReadUriPermission(context: Context, uri: Uri) {
    // takePersistableUriPermission throws SecurityException for URIs not offering a persistable
    // grant; swallowing it lets the image still be added.
    try {
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
    } catch (_: Exception) {
    }
}

private fun mergePickedImages(
    context: Context,
    current: List<Uri>,
    picked: List<Uri>,
    max: Int,
): List<Uri> {
    if (picked.isEmpty()) return current
    val merged = current.toMutableList()
    // Picks past max are dropped without notice, and duplicate URIs are not filtered. Only URIs
    // actually added get a persisted read grant.
    picked.forEach { u ->
        if (merged.size < max) {
            grantReadUriPermission(context, u)
            merged.add(u)
        }
    }
    return merged
}
