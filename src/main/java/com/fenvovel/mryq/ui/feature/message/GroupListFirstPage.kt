/*
 * Asks the service for page 1 of the user's groups at the caller's page size and returns the raw
 * response.
 */
package com.fenvovel.mryq.ui.feature.message

import com.google.gson.JsonElement
import com.fenvovel.mryq.api.im.ImApiService
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun fetchFirstUserGroupsPage(
    imApi: ImApiService,
    pageSize: Int
): ApiResponse<JsonElement?> = imApi.getUserGroups(1, pageSize)
