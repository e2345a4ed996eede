package com.fenvovel.mryq.api.content

/**
 * 话题项
 */
data class TopicItem(
    val id: String? = null,
    val topic_id: String,
    val title: String,
    val content: String,
    val cover: String? = null,
    val video_url: String? = null,
    val video_cover: String? = null,
    val author: TopicAuthor? = null,
    val author_count: Int,
    val comment_count: Int,
    val like_count: Int,
    val is_liked: Boolean = false,
    val share_count: Int,
    val view_count: Int,
    val status: String,
    val tag_id: String,
    val tag_name: String? = null,
    val type: String,
    val created_at: String,
    val updated_at: String,
    val author_id: String? = null,
    val author_avatar: String? = null,
    val author_name: String? = null,
    val is_collected: Boolean? = null,
    val collect_count: Int? = null
)
