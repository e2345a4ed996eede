package com.fenvovel.mryq.api.club

/**
 * POST clubs/{id}/announcements 请求体。
 */
data class CreateAnnouncementRequest(
    val title: String,
    val content: String
)
