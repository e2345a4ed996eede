/*
 * Suspend pass-through that sends a Spring Festival program create request through the given
 * content API and returns its response unchanged.
 */
package com.fenvovel.mryq.ui.feature.tips

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.CreateSpringFestivalProgramRequest
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.network.ApiResponse

suspend fun requestSpringFestivalProgram(
    contentApi: ContentApiService,
    request: CreateSpringFestivalProgramRequest,
): ApiResponse<ProgramItem> = contentApi.createSpringFestivalProgram(request)
