/*
 * Fetches check-in records through safeApiCall with the fixed arguments 1 and 10, and returns its
 * NetworkResult so callers can branch on success or error.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.user.CheckinRecordsResponse
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall

suspend fun fetchCheckinRecordsResult(userApiService: UserApiService): NetworkResult<CheckinRecordsResponse> {
    return safeApiCall { userApiService.getCheckinRecords(1, 10) }
}
