/*
 * Resolves an activity's venue to a named location with coordinates, from typed venue text, AI
 * location hints or JSON draft fields. JSON drafts become hints through
 * buildAiLocationHintFromJson, and the merge functions combine a draft hint with a voice-parsed
 * hint. resolveLocationFromAiHint then tries several sources in a fixed order: a saved common
 * location by id, the nearest saved location within 500 m, the backend's own fields, and finally
 * name matching with AMap forward geocoding. resolveAndApplyAiLocationHint runs that chain and
 * copies the result into Compose form state, keeping isResolvingAiVenue true while it works.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import androidx.compose.runtime.MutableState

import com.amap.api.services.geocoder.GeocodeQuery
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult
import com.google.gson.JsonObject
import com.talsatec.silverhair.manager.LocationCoordinateValidator

import kotlin.coroutines.resume
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Returns false when either value is null, so callers may use !! on both values after a true
 * result.
 */
internal fun hasValidActivityCoordinates(
    latitude: Double?,
    longitude: Double?
): Boolean {
    if (latitude == null || longitude == null) return false
    return LocationCoordinateValidator.isAcceptableForUpload(latitude, longitude)
}

internal fun AiActivityLocationHint.toResolvedBackendLocation(): ResolvedActivityLocation? {
    if (!backendCoordinatesProvided) return null
    if (!hasValidActivityCoordinates(backendLatitude, backendLongitude)) return null

    // The name is preferred and the address is the fallback; for example, name "  " and address
    // "Park Rd" give "Park Rd". A null result is returned only when both are blank.
    val displayName = backendName?.trim().takeUnless { it.isNullOrBlank() }
        ?: backendAddress?.trim().orEmpty()
    if (displayName.isBlank()) return null

    // The address falls back to the display name and the detail falls back to the address, so all
    // three fields come out non-blank.
    val address = backendAddress?.trim().takeUnless { it.isNullOrBlank() } ?: displayName
    val detail = backendDetail?.trim().takeUnless { it.isNullOrBlank() } ?: address
    // The !! assertions below rely on the validity check above, which already rejected null
    // coordinates.
    return ResolvedActivityLocation(
        venue = displayName,
        address = address,
        addressDetail = detail,
        latitude = backendLatitude!!,
        longitude = backendLongitude!!
    )
}

internal fun ActivityCommonLocation.hasResolvableCoordinates(): Boolean {
    return hasValidActivityCoordinates(latitude, longitude)
}

/**
 * The name fills both venue and address, and a blank detail falls back to the name. The id is
 * carried along so the caller can mark this saved location as selected.
 */
internal fun ActivityCommonLocation.toResolvedLocation(): ResolvedActivityLocation? {
    if (!hasResolvableCoordinates()) return null
    val title = name.trim()
    if (title.isBlank()) return null
    val detailText = detail.trim().ifBlank { title }
    return ResolvedActivityLocation(
        venue = title,
        address = title,
        addressDetail = detailText,
        latitude = latitude!!,
        longitude = longitude!!,
        commonLocationId = id
    )
}

/**
 * Runs three passes in priority order: exact name, then exact detail, then a substring match in
 * either direction. For example, venue "Central Library Hall 2" matches the name "Central Library"
 * only on the third pass.
 */
internal fun findMatchingCommonLocation(
    venue: String,
    locations: List<ActivityCommonLocation>
): ActivityCommonLocation? {
    val normalized = venue.trim()
    if (normalized.isBlank()) return null
    locations.firstOrNull { it.name.trim() == normalized }?.let { return it }
    locations.firstOrNull { it.detail.trim() == normalized }?.let { return it }
    return locations.firstOrNull { location ->
        val name = location.name.trim()
        // Blank names are skipped, because an empty trimmed name is contained in every string and
        // would match any venue.
        name.isNotBlank() && (
            normalized.contains(name) ||
                name.contains(normalized)
            )
    }
}

internal fun findCommonLocationById(
    locationId: String,
    locations: List<ActivityCommonLocation>
): ActivityCommonLocation? {
    // Ids are trimmed on both sides before comparing.
    val normalized = locationId.trim()
    if (normalized.isBlank()) return null
    return locations.firstOrNull { it.id.trim() == normalized }
}

// Great-circle distance (haversine formula)
private fun distanceMeters(
    lat1: Double,
    lng1: Double,
    lat2: Double,
    lng2: Double
): Double {
    // This is the mean Earth radius in metres. A latitude difference of 0.001° gives 6371000 ×
    // 0.001 × π/180 ≈ 111 m.
    val earthRadius = 6371000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) *
        cos(Math.toRadians(lat2)) *
        sin(dLng / 2) *
        sin(dLng / 2)
    val c = 2 * atan2(sqrt(a), sqrt(1 - a))
    return earthRadius * c
}

/**
 * Keeps only saved locations with valid coordinates and returns the nearest one within
 * maxDistanceMeters. minByOrNull keeps the earlier entry on ties. With candidates at 120 m and 480
 * m the 120 m one wins; a single candidate at 600 m gives null.
 */
internal fun findCommonLocationByCoordinates(
    latitude: Double,
    longitude: Double,
    locations: List<ActivityCommonLocation>,
    maxDistanceMeters: Double = 500.0
): ActivityCommonLocation? {
    if (!hasValidActivityCoordinates(latitude, longitude)) return null
    return locations.asSequence()
        .filter { it.hasResolvableCoordinates() }
        .map { location ->
            val distance = distanceMeters(
                lat1 = latitude,
                lng1 = longitude,
                lat2 = location.latitude!!,
                lng2 = location.longitude!!
            )
            location to distance
        }
        .filter { (_, distance) -> distance <= maxDistanceMeters }
        .minByOrNull { (_, distance) -> distance }
        ?.first
}

internal suspend fun forwardGeocodeVenue(
    context: Context,
    venue: String,
    city: String? = null
): ResolvedActivityLocation? {
    val query = venue.trim()
    if (query.isBlank()) return null
    // Wraps the callback-based AMap geocoder in a suspend call that resumes once with either a
    // location or null.
    return suspendCancellableCoroutine { continuation ->
        val geocoder = GeocodeSearch(context.applicationContext)
        geocoder.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
            override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {
                // The callback may arrive after cancellation, or after the catch block has already
                // resumed, so an inactive continuation is ignored rather than resumed twice.
                if (!continuation.isActive) return
                // Any result code other than 1000 is treated as a failure and yields null.
                if (rCode != 1000) {
                    continuation.resume(null)
                    return
                }
                // Only the first candidate is used, and it must also pass the upload coordinate
                // check.
                val address = result?.geocodeAddressList?.firstOrNull()
                val point = address?.latLonPoint
                if (address == null || point == null) {
                    continuation.resume(null)
                    return
                }
                if (!LocationCoordinateValidator.isAcceptableForUpload(point.latitude, point.longitude)) {
                    continuation.resume(null)
                    return
                }
                // The venue keeps the caller's text. The geocoder's formatted address fills both
                // address fields, or the query is used when that address is blank.
                val displayName = address.formatAddress?.trim().orEmpty().ifBlank { query }
                continuation.resume(
                    ResolvedActivityLocation(
                        venue = query,
                        address = displayName,
                        addressDetail = displayName,
                        latitude = point.latitude,
                        longitude = point.longitude
                    )
                )
            }

            // Reverse-geocode callbacks are not used by this search and are ignored.
            override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) = Unit
        })
        // An exception thrown while starting the query resumes with null instead of leaving the
        // coroutine suspended.
        try {
            val cityName = city?.trim().orEmpty()
            geocoder.getFromLocationNameAsyn(GeocodeQuery(query, cityName))
        } catch (e: Exception) {
            if (continuation.isActive) continuation.resume(null)
        }
    }
}

internal suspend fun resolveActivityVenue(
    context: Context,
    venue: String,
    commonLocations: List<ActivityCommonLocation>,
    city: String? = null
): ResolvedActivityLocation? {
    val normalized = venue.trim()
    if (normalized.isBlank()) return null
    // A name match whose saved location lacks valid coordinates gives null here, so geocoding
    // still runs for it.
    findMatchingCommonLocation(normalized, commonLocations)?.toResolvedLocation()?.let { return it }
    return forwardGeocodeVenue(context, normalized, city)
}

internal suspend fun resolveLocationFromAiHint(
    context: Context,
    hint: AiActivityLocationHint?,
    commonLocations: List<ActivityCommonLocation>,
    city: String? = null
): ResolvedActivityLocation? {
    if (hint == null) return null
    val resolveVenue = hint.resolveVenue?.trim()

    val locationId = hint.backendLocationId?.trim().orEmpty()
    if (locationId.isNotBlank()) {
        // An unknown id, or a saved location that cannot be resolved, falls through to the
        // coordinate rules.
        findCommonLocationById(locationId, commonLocations)?.toResolvedLocation()?.let { return it }
    }

    if (hint.backendCoordinatesProvided) {
        // These !! assertions rely on the flag being set only together with non-null coordinates,
        // which buildAiLocationHintFromJson and mergeAiLocationHint both do.
        val latitude = hint.backendLatitude!!
        val longitude = hint.backendLongitude!!
        // A saved location within 500 m of the backend point takes precedence over the backend's
        // own text.
        findCommonLocationByCoordinates(
            latitude = latitude,
            longitude = longitude,
            locations = commonLocations
        )?.toResolvedLocation()?.let { return it }
        hint.toResolvedBackendLocation()?.let { return it }

        // This path is reached when the backend point gives no usable result. The first non-blank
        // of name, address and detail becomes the venue, or the fixed label "活动地点" when all are
        // blank. For example, only detail "Room 3" fills all three fields with "Room 3".
        val name = listOf(hint.backendName, hint.backendAddress, hint.backendDetail)
            .firstNotNullOfOrNull { value -> value?.trim().takeUnless { it.isNullOrBlank() } }
            .orEmpty()
            .ifBlank { "活动地点" }
        val address = hint.backendAddress?.trim().takeUnless { it.isNullOrBlank() } ?: name
        val detail = hint.backendDetail?.trim().takeUnless { it.isNullOrBlank() } ?: name
        return ResolvedActivityLocation(
            venue = name,
            address = address,
            addressDetail = detail,
            latitude = latitude,
            longitude = longitude
        )
    }

    // Venue text is consulted only when no backend coordinates were flagged.
    if (!resolveVenue.isNullOrBlank()) {
        return resolveActivityVenue(context, resolveVenue, commonLocations, city)
    }

    return null
}

internal fun jsonHasCoordinateFields(obj: JsonObject): Boolean {
    // Presence of a key is enough, even when its value is null or not numeric.
    return obj.has("location_latitude") ||
        obj.has("location_longitude") ||
        obj.has("latitude") ||
        obj.has("longitude")
}

internal fun readJsonDouble(obj: JsonObject, key: String): Double? {
    // Accepts JSON numbers and numeric strings such as " 31.2 ". Objects, arrays and unparsable
    // text give null, and runCatching turns accessor exceptions into null.
    val element = obj.get(key)?.takeUnless { it.isJsonNull } ?: return null
    return runCatching {
        when {
            element.isJsonPrimitive && element.asJsonPrimitive.isNumber -> element.asDouble
            element.isJsonPrimitive -> element.asString.trim().toDoubleOrNull()
            else -> null
        }
    }.getOrNull()
}

// "待定" is a placeholder value and is treated as missing
internal fun readJsonText(obj: JsonObject, key: String): String? {
    // A blank value after trimming is treated as absent.
    val value = obj.get(key)?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
    return value.takeIf { it.isNotBlank() && it != "待定" }
}

internal fun readJsonLocationId(obj: JsonObject): String? {
    // The snake_case key takes precedence over the camelCase one.
    return readJsonText(obj, "location_id") ?: readJsonText(obj, "locationId")
}

internal fun buildAiLocationHintFromJson(obj: JsonObject): AiActivityLocationHint {
    // Prefixed keys are preferred over the bare latitude and longitude keys.
    var latitude = readJsonDouble(obj, "location_latitude") ?: readJsonDouble(obj, "latitude")
    var longitude = readJsonDouble(obj, "location_longitude") ?: readJsonDouble(obj, "longitude")
    val coordinatesProvided = hasValidActivityCoordinates(latitude, longitude)
    val name = readJsonText(obj, "location_name") ?: readJsonText(obj, "venue") ?: readJsonText(obj, "name")
    val address = readJsonText(obj, "location_address") ?: readJsonText(obj, "address")
    val detail = readJsonText(obj, "address_detail") ?: readJsonText(obj, "detail_address")
    val locationId = readJsonLocationId(obj)
    // An invalid or partial pair is dropped entirely; latitude present with longitude missing
    // leaves both null and the flag false.
    if (!coordinatesProvided) {
        latitude = null
        longitude = null
    }
    return AiActivityLocationHint(
        resolveVenue = null,
        backendLocationId = locationId,
        backendName = name,
        backendAddress = address,
        backendDetail = detail,
        backendLatitude = latitude,
        backendLongitude = longitude,
        backendCoordinatesProvided = coordinatesProvided
    )
}

internal fun mergeAiLocationHint(
    primary: AiActivityLocationHint?,
    overlay: AiActivityLocationHint
): AiActivityLocationHint {
    // Primary text fields win and overlay values only fill gaps. Overlay coordinates replace
    // primary's, and resolveVenue is cleared so the coordinate path is taken. Without overlay
    // coordinates, only a missing id is filled in.
    if (primary == null) return overlay
    if (!overlay.backendCoordinatesProvided) {
        return primary.copy(
            backendLocationId = primary.backendLocationId ?: overlay.backendLocationId
        )
    }
    return primary.copy(
        resolveVenue = null,
        backendLocationId = primary.backendLocationId ?: overlay.backendLocationId,
        backendLatitude = overlay.backendLatitude,
        backendLongitude = overlay.backendLongitude,
        backendName = primary.backendName ?: overlay.backendName,
        backendAddress = primary.backendAddress ?: overlay.backendAddress,
        backendDetail = primary.backendDetail ?: overlay.backendDetail,
        backendCoordinatesProvided = true
    )
}

/** 把 AI 草稿里的地点字段与语音解析出的地点合并成一个地点线索。 */
internal fun mergeAiFilledPayloadToActivityLocationHint(
    aiFill: AiFilledActivityPayload,
    venuePart: AiActivityLocationHint?,
): AiActivityLocationHint? {
    val fromDraft = aiFill.draft?.let { buildAiLocationHintFromJson(it) }
    // The draft hint acts as the overlay on the voice-parsed hint, and it is returned unchanged
    // when venuePart is null.
    val merged = if (fromDraft == null) venuePart else mergeAiLocationHint(venuePart, fromDraft)
    return merged?.let { hint ->
        if (hint.resolveVenue.isNullOrBlank() && !aiFill.location.isNullOrBlank()) hint.copy(resolveVenue = aiFill.location) else hint
    }
}

/**
 * 按地点线索解析地点并写入表单；解析期间 [isResolvingAiVenue] 为 true。
 */
internal suspend fun resolveAndApplyAiLocationHint(
    context: Context,
    locationName: MutableState<String>,
    locationAddress: MutableState<String>,
    detailAddress: MutableState<String>,
    locationLatitude: MutableState<Double>,
    locationLongitude: MutableState<Double>,
    selectedCommonLocationId: MutableState<String>,
    backendLocationIdHint: MutableState<String>,
    addressCategoryDraft: MutableState<String>,
    isResolvingAiVenue: MutableState<Boolean>,
    commonLocations: MutableState<List<ActivityCommonLocation>>,
    hint: AiActivityLocationHint?,
) {
    // A null hint leaves the form and the resolving flag untouched.
    if (hint == null) return
    isResolvingAiVenue.value = true
    try {
        // The id hint is written before resolution, so it is kept even when resolution fails.
        backendLocationIdHint.value = hint.backendLocationId.orEmpty()
        // runCatching would otherwise swallow cancellation, so CancellationException is rethrown.
        // Other failures, or a null result, return with the form fields unchanged.
        val resolved = runCatching { resolveLocationFromAiHint(context, hint, commonLocations.value) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull() ?: return
        locationName.value = resolved.venue
        locationAddress.value = resolved.address
        detailAddress.value = resolved.addressDetail
        locationLatitude.value = resolved.latitude
        locationLongitude.value = resolved.longitude
        // A result that is not a saved location clears the selection to an empty id.
        selectedCommonLocationId.value = resolved.commonLocationId.orEmpty()
        // The category comes from the matching saved location, or becomes empty when there is
        // none.
        addressCategoryDraft.value = commonLocations.value.firstOrNull { it.id == resolved.commonLocationId }?.category.orEmpty()
    } finally {
        // The flag is reset on every exit, whether by return, exception or cancellation.
        isResolvingAiVenue.value = false
    }
}
