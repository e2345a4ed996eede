/*
 * Keeps a local cache of common activity locations and a separate set of favorite ids in one
 * private SharedPreferences file, and keeps both in step with a remote repository. Remote fetch,
 * lookup, create and delete write their results back into the cached JSON list. Favorites are
 * stored only as ids and are stamped onto each location when a DTO is mapped to the UI model.
 * Every read and write goes through the application context, and writes use apply, so they are
 * committed asynchronously.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenvovel.mryq.api.user.ActivityLocationDto
import com.fenvovel.mryq.data.repository.ActivityLocationsRepository
import com.fenvovel.mryq.network.NetworkResult
import java.util.UUID

object ActivityCommonLocationsStore {

    private const val PREF_NAME = "activity_common_locations"
    private const val KEY_LOCATIONS = "locations_json"
    private const val KEY_FAVORITE_IDS = "favorite_location_ids"

    private val gson = Gson()
    private val repository = ActivityLocationsRepository()

    fun load(context: Context): List<ActivityCommonLocation> {
        val preferences = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val raw = preferences.getString(KEY_LOCATIONS, null)?.trim().orEmpty()
        // A missing or whitespace-only value means no cache, so an empty list is returned.
        if (raw.isBlank()) return emptyList()
        // Malformed JSON becomes null through runCatching, and orEmpty then turns it into an empty
        // list instead of throwing.
        return runCatching {
            val type = object : TypeToken<List<ActivityCommonLocation>>() {}.type
            gson.fromJson<List<ActivityCommonLocation>>(raw, type)
        }.getOrNull().orEmpty()
    }

    fun save(context: Context, locations: List<ActivityCommonLocation>) {
        context.applicationContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LOCATIONS, gson.toJson(locations))
            .apply()
    }

    /**
     * The set from getStringSet should not be modified in place, so callers such as toggleFavorite
     * copy it first.
     */
    fun getFavoriteIds(context: Context): Set<String> {
        return context.applicationContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getStringSet(KEY_FAVORITE_IDS, emptySet())
            ?: emptySet()
    }

    fun saveFavoriteIds(context: Context, ids: Set<String>) {
        context.applicationContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_FAVORITE_IDS, ids)
            .apply()
    }

    /**
     * Updates both the id set and the isFavorite flag in the cached list so they agree; an id
     * absent from the cached list changes only the set.
     */
    fun toggleFavorite(context: Context, locationId: String, favorite: Boolean) {
        val updatedIds = getFavoriteIds(context).toMutableSet().apply {
            if (favorite) add(locationId) else remove(locationId)
        }
        saveFavoriteIds(context, updatedIds)

        val updatedLocations = load(context).map { location ->
            if (location.id == locationId) {
                location.copy(isFavorite = favorite)
            } else {
                location
            }
        }
        save(context, updatedLocations)
    }

    suspend fun fetchRemote(context: Context): NetworkResult<List<ActivityCommonLocation>> {
        return when (val result = repository.getLocations()) {
            is NetworkResult.Success -> {
                val favoriteIds = getFavoriteIds(context)
                val locations = result.data.map { dto ->
                    dto.toUiModel(favoriteIds = favoriteIds)
                }
                save(context, locations)
                NetworkResult.Success(locations)
            }

            is NetworkResult.Error -> {
                val cached = load(context)
                // An empty cache hides nothing, so the original error is returned instead.
                if (cached.isNotEmpty()) {
                    NetworkResult.Success(cached)
                } else {
                    result
                }
            }
        }
    }

    /**
     * Compares trimmed ids against the given list, or the stored cache when none is given, and
     * calls the detail endpoint only on a miss. It returns null for a blank id or a remote error.
     */
    suspend fun findById(
        context: Context,
        locationId: String,
        cached: List<ActivityCommonLocation>? = null,
    ): ActivityCommonLocation? {
        val normalizedId = locationId.trim()
        if (normalizedId.isBlank()) return null

        val cachedMatch = (cached ?: load(context)).firstOrNull { location ->
            location.id.trim() == normalizedId
        }
        if (cachedMatch != null) {
            return cachedMatch
        }

        return when (val result = repository.getLocationDetail(normalizedId)) {
            is NetworkResult.Success -> {
                val favoriteIds = getFavoriteIds(context)
                val location = result.data.toUiModel(favoriteIds = favoriteIds)
                // The fetched location goes first and replaces any cached entry whose trimmed id
                // matches.
                val mergedLocations = listOf(location) + load(context).filterNot { existing ->
                    existing.id.trim() == location.id.trim()
                }
                save(context, mergedLocations)
                location
            }

            is NetworkResult.Error -> null
        }
    }

    suspend fun createRemote(
        context: Context,
        address: String,
        addressDetail: String,
        latitude: Double,
        longitude: Double,
    ): NetworkResult<ActivityCommonLocation> {
        return when (val result = repository.createLocation(address, addressDetail, latitude, longitude)) {
            is NetworkResult.Success -> {
                val savedIds = getFavoriteIds(context)
                val resolvedId = result.data.resolvedId()
                // A newly created location is always added to favorites.
                val updatedFavorites = savedIds + resolvedId
                saveFavoriteIds(context, updatedFavorites)
                // The id is overwritten with the value computed above because toUiModel resolves
                // it again, and for a DTO without an id that second call yields a different random
                // UUID.
                val location = result.data.toUiModel(favoriteIds = updatedFavorites).copy(id = resolvedId, isFavorite = true)
                val mergedLocations = listOf(location) + load(context).filterNot { cached ->
                    cached.id == location.id
                }
                save(context, mergedLocations)
                NetworkResult.Success(location)
            }

            is NetworkResult.Error -> result
        }
    }

    suspend fun deleteRemote(
        context: Context,
        locationIds: Collection<String>,
    ): NetworkResult<Unit> {
        // Every id gets a delete request even after a failure; only the last error is kept.
        var lastError: NetworkResult.Error? = null
        locationIds.forEach { locationId ->
            when (val result = repository.deleteLocation(locationId)) {
                is NetworkResult.Success -> Unit
                is NetworkResult.Error -> lastError = result
            }
        }

        // If any deletion failed, neither the cache nor the favorites change, even for ids that
        // were deleted remotely.
        lastError?.let { return it }

        save(context, load(context).filterNot { location -> location.id in locationIds })
        saveFavoriteIds(context, getFavoriteIds(context) - locationIds.toSet())
        return NetworkResult.Success(Unit)
    }
}

/**
 * Returns the trimmed DTO id, or a new random UUID when it is null or blank, so two calls on the
 * same id-less DTO give different values.
 */
private fun ActivityLocationDto.resolvedId(): String {
    return this.id?.trim().orEmpty().ifBlank { UUID.randomUUID().toString() }
}

/**
 * Maps address to name and address_detail to detail, and sets isFavorite only when the resolved id
 * is in favoriteIds.
 */
private fun ActivityLocationDto.toUiModel(favoriteIds: Set<String>): ActivityCommonLocation {
    val resolvedId = resolvedId()
    return ActivityCommonLocation(
        id = resolvedId,
        name = this.address.orEmpty(),
        detail = this.address_detail.orEmpty(),
        latitude = this.latitude,
        longitude = this.longitude,
        isFavorite = favoriteIds.contains(resolvedId),
    )
}
