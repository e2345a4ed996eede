/*
 * Loads a program's detail by target ID and returns the service's response unchanged.
 */
package com.fenvovel.mryq.ui.feature.video

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.network.ApiResponse

suspend fun fetchProgramDetail(service: ContentApiService, targetId: String): ApiResponse<ProgramItem> {
    return service.getSpringFestivalProgramDetail(targetId)
}
