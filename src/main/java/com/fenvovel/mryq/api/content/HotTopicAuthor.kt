/*
 * Author summary attached to a hot topic; only the avatar may be absent.
 */
package com.fenvovel.mryq.api.content

data class HotTopicAuthor(
    val user_id: String,
    val nickname: String,
    val avatar: String? = null
)
