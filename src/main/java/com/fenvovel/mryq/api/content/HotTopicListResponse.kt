/*
 * Response wrapping the full list of hot-topic entries returned in one call.
 */
package com.fenvovel.mryq.api.content

data class HotTopicListResponse(
    val list: List<HotTopicItem>
)
