package com.fenvovel.mryq.api.club

/** 社团列表响应 */
data class ClubListResponse(
    val list: List<ClubItem>,
    val total: Int
)
