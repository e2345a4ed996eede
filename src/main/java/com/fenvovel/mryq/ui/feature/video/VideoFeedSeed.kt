package com.fenvovel.mryq.ui.feature.video

/**
 * 进入视频页前带过去的首屏数据（作者、标题、计数与互动状态），以内容 id 为键存入 [VideoNavigationSeedStore]，
 * 视频页在详情返回前先用它渲染。
 */
data class VideoFeedSeed(
    val contentId: String,
    val authorUserId: String? = null,
    val authorNickname: String? = null,
    val authorAvatar: String? = null,
    val title: String? = null,
    val description: String? = null,
    val likeCount: Int = 0,
    val commentCount: Int = 0,
    val collectCount: Int = 0,
    val isLiked: Boolean = false,
    val isFavorited: Boolean = false,
    val isFollowing: Boolean = false,
    val tags: String? = null,
) {
    /** 广场条目（SquareFeedItem）只带作者名、头像、标题与副标题。 */
    constructor(
        contentId: String,
        authorName: String?,
        authorAvatarUrl: String?,
        description: String?,
        tags: String?,
    ) : this(
        contentId = contentId,
        authorNickname = authorName,
        authorAvatar = authorAvatarUrl,
        description = description,
        tags = tags,
    )
}
