package com.fenvovel.mryq.api.content

/**
 * 用户动态列表响应
 */
data class UserFeedResponse(
    val list: List<FeedItemData>
)
