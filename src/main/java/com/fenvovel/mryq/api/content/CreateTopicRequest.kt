/*
 * Carries a new topic in which title, content and tag_id are required and the media fields default
 * to null. The companion `invoke` maps the publish screen's names onto these properties.
 */
package com.fenvovel.mryq.api.content

/**
 * 发布话题请求
 * tag_id: 话题标签 ID
 */
data class CreateTopicRequest(
    val title: String,
    val content: String,
    val cover: String? = null,
    val tag_id: String,
    val images: List<String>? = null,
    val video_url: String? = null,
    val video_cover: String? = null,
    val video_duration: Int? = null
) {
    /**
     * Unlike the constructor, this factory gives no defaults, so callers must pass all eight
     * values, including explicit nulls for absent media. videoCoverUrl fills video_cover, while
     * coverUrl fills the topic's own cover.
     */
    companion object {
        /** The publish screen's names; mediaUrlList are the images. */
        operator fun invoke(
            title: String,
            content: String,
            coverUrl: String?,
            tagId: String,
            mediaUrlList: List<String>?,
            videoUrl: String?,
            videoCoverUrl: String?,
            videoDuration: Int?
        ): CreateTopicRequest = CreateTopicRequest(
            title = title,
            content = content,
            cover = coverUrl,
            tag_id = tagId,
            images = mediaUrlList,
            video_url = videoUrl,
            video_cover = videoCoverUrl,
            video_duration = videoDuration
        )
    }
}
