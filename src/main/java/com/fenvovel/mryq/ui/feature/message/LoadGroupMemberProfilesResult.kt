package com.fenvovel.mryq.ui.feature.message

import com.google.gson.JsonElement
import com.fenvovel.mryq.network.ApiResponse

/** 分页拉取群成员 */
private suspend fun GroupChatViewModel.loadGroupMemberProfilesResult(
    groupId: String,
    page: Int,
    pageSize: Int
): ApiResponse<JsonElement?> = imApi.getGroupMembers(groupId, page, pageSize)
