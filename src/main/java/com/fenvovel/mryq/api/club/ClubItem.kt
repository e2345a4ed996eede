package com.fenvovel.mryq.api.club

// ─── 社团相关 DTO ────────────────────────────────────────────

/** 社团项（列表中包含公告） */
data class ClubItem(
    val id: String,
    val name: String,
    val description: String,
    val cover_image: String,
    val category: String,
    val status: String,
    val member_count: Int,
    val owner_id: String,
    val created_at: String,
    val updated_at: String,
    val is_join: Boolean = false,
    val announcement: ClubAnnouncement? = null
)
