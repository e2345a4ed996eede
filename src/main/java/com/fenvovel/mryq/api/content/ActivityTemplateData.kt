/*
 * Groups a template result: source, ids, category, one ActivityTemplate and its candidate
 * activities, all nullable.
 */
package com.fenvovel.mryq.api.content

data class ActivityTemplateData(
    val source: String? = null,
    val source_activity_id: String? = null,
    val template_id: Int? = null,
    val category: String? = null,
    val template: ActivityTemplate? = null,
    val candidates: List<ActivityTemplateCandidate>? = null
)
