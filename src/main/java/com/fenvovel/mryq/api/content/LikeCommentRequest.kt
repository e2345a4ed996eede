/*
 * Request body whose only field is the action string to send.
 */
package com.fenvovel.mryq.api.content

data class LikeCommentRequest(
    val action: String
)
