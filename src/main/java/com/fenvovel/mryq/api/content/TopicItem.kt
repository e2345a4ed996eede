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
) {
    companion object {
        /**
         * A hot topic as the interest page lists it: description is the content, the stats map
         * onto the counts (participants as authors, trending score as views) and the category
         * is the tag name.
         */
        operator fun invoke(
            topic_id: String,
            title: String,
            description: String,
            stats_participants: Int,
            stats_discussions: Int,
            stats_likes: Int,
            stats_shares: Int,
            trending_score: Int,
            status: String,
            type: String,
            category: String?,
            created_at: String,
            updated_at: String
        ): TopicItem = TopicItem(
            topic_id = topic_id,
            title = title,
            content = description,
            author_count = stats_participants,
            comment_count = stats_discussions,
            like_count = stats_likes,
            share_count = stats_shares,
            view_count = trending_score,
            status = status,
            tag_id = "",
            tag_name = category,
            type = type,
            created_at = created_at,
            updated_at = updated_at
        )
    }
}
