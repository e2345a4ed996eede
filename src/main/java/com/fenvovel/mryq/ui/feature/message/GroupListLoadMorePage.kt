/*
 * Asks the service for any page number of the user's groups. The first-page helper always asks for
 * page 1.
 */
package com.fenvovel.mryq.ui.feature.message

import com.google.gson.JsonElement
import com.fenvovel.mryq.api.im.ImApiService
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun fetchUserGroupsPage(
    imApi: ImApiService,
    nextPage: Int,
    pageSize: Int,
): ApiResponse<JsonElement?> = imApi.getUserGroups(nextPage, pageSize)
