/*
 * Requests only page 1 of groups from the IM service, with the page size chosen by the caller.
 */
package com.fenvovel.mryq.ui.feature.message

import com.google.gson.JsonElement
import com.fenvovel.mryq.api.im.ImApiService
import com.fenvovel.mryq.network.ApiResponse

suspend fun fetchUserGroups(imApi: ImApiService, pageSize: Int): ApiResponse<JsonElement?> {
    return imApi.getUserGroups(1, pageSize)
}
