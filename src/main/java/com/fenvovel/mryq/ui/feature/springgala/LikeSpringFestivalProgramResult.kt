/*
 * Sends a like for the program identified by currentId through the content API. The ApiResponse
 * comes back unchanged.
 */
package com.fenvovel.mryq.ui.feature.springgala

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.VoteResponse
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun likeSpringFestivalProgramResult(
    api: ContentApiService,
    currentId: String
): ApiResponse<VoteResponse> = api.likeSpringFestivalProgram(currentId)
