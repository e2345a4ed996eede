/*
 * Holds one page of activity items along with its paging counters.
 */
package com.fenvovel.mryq.model

data class ActivityListData(
    val total: Int,
    val page: Int,
    val page_size: Int,
    val list: List<ActivityItem>
)
