/*
 * String codes for the two received-interaction notification kinds.
 */
package com.fenvovel.mryq.api.notification

object NotificationType {
    const val COMMENT_RECEIVED = "comment_received"
    const val LIKE_RECEIVED = "like_received"
}
