/*
 * Requests the participant list of one program, using the program's id as the uniqueid.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.api.content.ProgramParticipantsData
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun loadProgramParticipants(
    api: ContentApiService,
    program: ProgramItem,
): ApiResponse<ProgramParticipantsData> {
    // It always asks for page 1 with a limit of 50, so later pages are never fetched.
    return api.getSpringFestivalProgramParticipants(
        uniqueid = program.id,
        page = 1,
        limit = 50,
    )
}
