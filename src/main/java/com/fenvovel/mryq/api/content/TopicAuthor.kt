/*
 * Holds a topic author's user id, nickname and avatar, all optional.
 */
package com.fenvovel.mryq.api.content

data class TopicAuthor(
    val user_id: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
)
