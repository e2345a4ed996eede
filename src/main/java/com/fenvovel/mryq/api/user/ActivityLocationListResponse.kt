package com.fenvovel.mryq.api.user

/** 活动地点列表响应 */
data class ActivityLocationListResponse(
    val list: List<ActivityLocationDto> = emptyList()
)
