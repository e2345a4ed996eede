/*
 * Fetches groups near a coordinate from the IM service and turns the raw response into a
 * NearbyContentListResult through NearbyContentParser, passing failures back unchanged.
 */
package com.fenvovel.mryq.data.repository

import com.fenvovel.mryq.api.content.NearbyContentListResult
import com.fenvovel.mryq.api.content.NearbyContentParser
import com.fenvovel.mryq.api.im.ImApiService
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult

class ImRemoteRepository : BaseRemoteRepository() {
    private val apiService = NetworkManager.create(ImApiService::class.java)

    /**
     * distanceKm is forwarded as the distance argument, as null when left out; page and limit
     * default to the first page of 20.
     */
    suspend fun getNearGroups(
        lat: String,
        lng: String,
        distanceKm: Int? = null,
        page: Int = 1,
        limit: Int = 20
    ): NetworkResult<NearbyContentListResult> {
        val result = apiCall {
            apiService.getNearGroups(lat = lat, lng = lng, distance = distanceKm, page = page, limit = limit)
        }
        // Only a Success payload goes through parseNearGroups; an Error is returned as the same
        // object.
        return when (result) {
            is NetworkResult.Success -> NetworkResult.Success(NearbyContentParser.parseNearGroups(result.data))
            is NetworkResult.Error -> result
        }
    }
}
