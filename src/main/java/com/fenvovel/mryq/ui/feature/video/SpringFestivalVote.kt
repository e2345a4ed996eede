/*
 * Forwards a vote for one program to the content API and returns the raw response, with no state
 * change or error handling.
 */
package com.fenvovel.mryq.ui.feature.video

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.VoteResponse
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun springFestivalVote(api: ContentApiService, targetId: String): ApiResponse<VoteResponse> {
    return api.likeSpringFestivalProgram(targetId)
}
