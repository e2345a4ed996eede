/*
 * A thin suspend wrapper that requests one spring gala program's detail by id and returns the
 * service's ApiResponse as is.
 */
package com.fenvovel.mryq.ui.feature.springgala

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.network.ApiResponse

suspend fun fetchProgramDetail(
    service: ContentApiService,
    id: String
): ApiResponse<ProgramItem> {
    return service.getSpringFestivalProgramDetail(id)
}
