/*
 * Paged NearbyContentItem list; constructor defaults are total 0, page 1, pageSize 10, hasMore
 * false.
 */
package com.fenvovel.mryq.api.content

data class NearbyContentListResult(
    val list: List<NearbyContentItem>,
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 10,
    val hasMore: Boolean = false
)
