package com.fenvovel.mryq.api.club

/** 社团详情（不含公告） */
data class ClubDetail(
    val id: String,
    val name: String,
    val description: String?,
    val cover_image: String?,
    val category: String,
    val status: String,
    val member_count: Int,
    val owner_id: String,
    val created_at: String,
    val updated_at: String
)
