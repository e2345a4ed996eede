/*
 * Fetches a paged list of notifications for the user, optionally narrowed by type, and returns the
 * response wrapped in a NetworkResult by apiCall.
 */
package com.fenvovel.mryq.data.repository

import com.fenvovel.mryq.api.notification.NotificationApiService
import com.fenvovel.mryq.api.notification.NotificationListResponse
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult

class NotificationRemoteRepository : BaseRemoteRepository() {
    private val apiService = NetworkManager.create(NotificationApiService::class.java)

    suspend fun getNotificationList(
        page: Int = 1,
        pageSize: Int = 20,
        type: String? = null
    ): NetworkResult<NotificationListResponse> {
        // pageSize is sent under the API's limit name; type is forwarded as null when not given.
        return apiCall {
            apiService.getNotificationList(page = page, limit = pageSize, type = type)
        }
    }
}
