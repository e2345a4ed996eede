/*
 * Holds an activity draft suggested by AI, covering details, timing, place, schedule, fees,
 * registration and notes. Every property is nullable and defaults to null, so a draft with only
 * some fields filled still constructs.
 */
package com.fenvovel.mryq.api.activity

/**
 * Times are kept as raw strings. The place can come as an id, a name, an address and coordinates,
 * or a free-text hint. Callers must null-check each value, including the schedule and suggestion
 * lists, before use.
 */
data class ActivityAiDraft(
    // ── 基本信息 ──────────────────────────────────────────────────────────────
    val title: String? = null,
    val summary: String? = null,
    val category: String? = null,
    val category_label: String? = null,
    val content: String? = null,
    val cover: String? = null,

    // ── 时间安排 ──────────────────────────────────────────────────────────────
    val start_time: String? = null,
    val end_time: String? = null,
    val registration_deadline: String? = null,

    // ── 地点 ──────────────────────────────────────────────────────────────────
    val location_id: String? = null,
    val location_name: String? = null,
    val location_address: String? = null,
    val location_latitude: Double? = null,
    val location_longitude: Double? = null,
    /** 地址的详细描述 */
    val address_detail: String? = null,
    val location_hint: String? = null,

    // ── 日程与流程 ────────────────────────────────────────────────────────────
    val schedule: List<ActivityAiDraftSchedule>? = null,
    val process_description: String? = null,

    // ── 费用与报名 ────────────────────────────────────────────────────────────
    val fee: Double? = null,
    val fee_description: String? = null,
    val registration_rule: String? = null,
    val max_participants: Int? = null,

    // ── 注意事项与 AI 元信息 ──────────────────────────────────────────────────
    val notes: String? = null,
    val organizer_note: String? = null,
    val ai_suggestions: List<String>? = null,
)
