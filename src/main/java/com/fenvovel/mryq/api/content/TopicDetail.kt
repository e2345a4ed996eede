package com.fenvovel.mryq.api.content

import com.google.gson.annotations.SerializedName

/**
 * 话题详情响应
 */
data class TopicDetail(
    val id: String,
    val author: Author? = null, // 作者信息
    val author_id: String? = null, // 作者ID
    val author_name: String? = null, // 作者名称
    val author_avatar: String? = null, // 作者头像
    val comments: CommentList? = null, // 评论信息
    val content: String,
    val cover: String? = null, // 封面图
    val images: List<String>? = null, // 图片列表
    val video_url: String? = null, // 视频URL
    val video_cover: String? = null, // 视频封面
    val video_duration: Int? = null, // 视频时长
    val created_at: String,
    val is_followed: Boolean = false, // 是否已关注作者
    val is_liked: Boolean,
    val is_favorited: Boolean? = null, // 是否已收藏
    val status: String,
    val stats: TopicStats,
    val tag_id: String? = null,
    val tag_name: String? = null,
    val title: String,
    val topic_id: String? = null, // 话题关联ID
    val type: String,
    val updated_at: String,
    @SerializedName(value = "is_ai_generated", alternate = ["isAiGenerated", "ai_generated", "is_agent", "isAgent"])
    val is_ai_generated: Boolean? = null
) {
    companion object {
        /** A moment opened as a topic detail, in the feed's camelCase names; publishTime is the update time. */
        operator fun invoke(
            id: String,
            author: Author?,
            authorId: String?,
            authorNickname: String?,
            authorAvatar: String?,
            content: String,
            coverImage: String?,
            images: List<String>?,
            videoUrl: String?,
            videoCover: String?,
            createdAt: String,
            isLiked: Boolean,
            isCollected: Boolean?,
            status: String,
            stats: TopicStats,
            title: String,
            type: String,
            publishTime: String,
            isAiGenerated: Boolean?
        ): TopicDetail = TopicDetail(
            id = id,
            author = author,
            author_id = authorId,
            author_name = authorNickname,
            author_avatar = authorAvatar,
            content = content,
            cover = coverImage,
            images = images,
            video_url = videoUrl,
            video_cover = videoCover,
            created_at = createdAt,
            is_liked = isLiked,
            is_favorited = isCollected,
            status = status,
            stats = stats,
            title = title,
            type = type,
            updated_at = publishTime,
            is_ai_generated = isAiGenerated
        )
    }
}
