/*
 * Response wrapper holding a list of FeedItemData entries and no paging fields.
 */
package com.fenvovel.mryq.api.content

data class MomentListResponse(
    val list: List<FeedItemData>
)
