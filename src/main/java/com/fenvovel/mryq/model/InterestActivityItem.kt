package com.fenvovel.mryq.model

// 兴趣活动数据模型
data class InterestActivityItem(
    val id: String,
    val title: String,
    val description: String,
    val location: String,
    val start_time: String,
    val end_time: String,
    val max_members: Int,
    val member_count: Int,
    val owner_id: String,
    val status: String,
    val type: String,
    val created_at: String,
    val updated_at: String
)
