/*
 * Returns the raw API response of favoriting one program id, with no error handling.
 */
package com.fenvovel.mryq.ui.feature.video

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.network.ApiResponse

private suspend fun favoriteCall(api: ContentApiService, currentId: String): ApiResponse<Any> {
    return api.favoriteSpringFestivalProgram(currentId)
}
