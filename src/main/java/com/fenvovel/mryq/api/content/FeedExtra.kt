package com.fenvovel.mryq.api.content

/**
 * FeedExtra:
 * - 字段使用 snake_case 命名 (`start_time` 而非 `startTime`).
 * - 时间以 `String?` 存储.
 * - 字段全部 nullable, 默认为 null.
 */
data class FeedExtra(
    val activity_type: String? = null,
    val current_participants: Int? = null,
    val end_time: String? = null,
    val fee: Int? = null,
    val location_address: String? = null,
    val location_name: String? = null,
    val max_participants: Int? = null,
    val start_time: String? = null,
    val category: String? = null,
    val performer: String? = null,
    val votes: Int? = null
)
