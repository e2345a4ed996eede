/*
 * Wraps the user API's activity-location endpoints for listing, fetching one, creating, updating
 * and deleting, so each returns a NetworkResult instead of a raw ApiResponse. Every method hands
 * its request to the base class's apiCall or apiCallUnit wrapper. Only the list call reshapes the
 * payload. The single service instance is the only state.
 */
package com.fenvovel.mryq.data.repository

import com.fenvovel.mryq.api.user.ActivityLocationDto
import com.fenvovel.mryq.api.user.ActivityLocationListResponse
import com.fenvovel.mryq.api.user.CreateActivityLocationRequest
import com.fenvovel.mryq.api.user.UpdateActivityLocationRequest
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.network.NetworkResult

class ActivityLocationsRepository : BaseRemoteRepository() {
    /**
     * Created once per repository instance through the base class's reified factory.
     */
    private val api = apiService<UserApiService>()

    /**
     * A null data or null list becomes Success(emptyList()), so callers never see null. Errors
     * pass through unchanged.
     */
    suspend fun getLocations(): NetworkResult<List<ActivityLocationDto>> =
        when (val result = apiCall<ActivityLocationListResponse> { api.getActivityLocations() }) {
            is NetworkResult.Success -> NetworkResult.Success(result.data?.list ?: emptyList())
            is NetworkResult.Error -> result
        }

    suspend fun getLocationDetail(locationId: String): NetworkResult<ActivityLocationDto> =
        apiCall { api.getActivityLocationDetail(locationId) }

    suspend fun createLocation(address: String, addressDetail: String?, latitude: Double, longitude: Double): NetworkResult<ActivityLocationDto> =
        apiCall {
            api.createActivityLocation(
                CreateActivityLocationRequest(
                    address = address,
                    address_detail = addressDetail?.takeIf { it.isNotBlank() },
                    latitude = latitude,
                    longitude = longitude,
                )
            )
        }

    /**
     * Each optional argument defaults to null, so a caller can name only the fields it sets.
     */
    suspend fun updateLocation(
        locationId: String,
        address: String? = null,
        addressDetail: String? = null,
        latitude: Double? = null,
        longitude: Double? = null,
    ): NetworkResult<ActivityLocationDto> =
        apiCall {
            api.updateActivityLocation(
                locationId,
                UpdateActivityLocationRequest(address, addressDetail, latitude, longitude)
            )
        }

    /**
     * The response payload is discarded; only success or error is reported.
     */
    suspend fun deleteLocation(locationId: String): NetworkResult<Unit> =
        apiCallUnit { api.deleteActivityLocation(locationId) }
}
