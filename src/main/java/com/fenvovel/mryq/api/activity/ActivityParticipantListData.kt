package com.fenvovel.mryq.api.activity

/**
 * 活动参与者分页数据（list + total 等）
 */
data class ActivityParticipantListData(
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 20,
    val list: List<ActivityParticipantItem> = emptyList(),
)
