/*
 * Sends one program's like request and returns the raw ApiResponse; toggleSpringLike wraps it in
 * safeApiCall.
 */
package com.fenvovel.mryq.ui.feature.video

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.VoteResponse
import com.fenvovel.mryq.network.ApiResponse

suspend fun requestSpringLike(
    service: ContentApiService,
    currentId: String
): ApiResponse<VoteResponse> = service.likeSpringFestivalProgram(currentId)
