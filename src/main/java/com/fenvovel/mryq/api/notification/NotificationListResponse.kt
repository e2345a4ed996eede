/*
 * One page of notifications; any missing field stays null.
 */
package com.fenvovel.mryq.api.notification

data class NotificationListResponse(
    val list: List<NotificationItem>? = null,
    val total: Int? = null,
    val page: Int? = null,
    val limit: Int? = null
)
