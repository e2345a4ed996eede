/*
 * One page of check-in records, defaulting to page 1, limit 10 and an empty list.
 */
package com.fenvovel.mryq.api.user

data class CheckinRecordsResponse(
    val list: List<CheckinRecordItem> = emptyList(),
    val limit: Int = 10,
    val page: Int = 1
)
