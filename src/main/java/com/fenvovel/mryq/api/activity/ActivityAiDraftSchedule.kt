/*
 * A schedule entry of five nullable text fields, each defaulting to null when omitted.
 */
package com.fenvovel.mryq.api.activity

data class ActivityAiDraftSchedule(
    val time: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val stage: String? = null,
    val desc: String? = null
)
