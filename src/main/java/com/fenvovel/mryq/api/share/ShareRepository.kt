/*
 * Runs share creation and share consumption as suspend calls. Each one forwards to the share API
 * service through apiCall, which returns the outcome as a NetworkResult.
 */
package com.fenvovel.mryq.api.share

import com.fenvovel.mryq.data.repository.BaseRemoteRepository
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult

class ShareRepository : BaseRemoteRepository() {
    /**
     * Created once for each repository instance, then shared by both calls.
     */
    private val apiService = NetworkManager.create(ShareApiService::class.java)

    suspend fun createShare(request: ShareCreateRequest): NetworkResult<ShareCreateData> {
        return apiCall { apiService.createShare(request) }
    }

    suspend fun consumeShare(slug: String): NetworkResult<ShareConsumeData> {
        return apiCall { apiService.consumeShare(slug) }
    }
}
