package com.fenvovel.mryq.api.content

/**
 * 话题列表响应
 */
data class TopicListResponse(
    val list: List<TopicItem>
)
