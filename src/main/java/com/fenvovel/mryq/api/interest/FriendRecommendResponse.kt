/*
 * Wraps one page of friend recommendations, with a has_more flag for fetching further pages.
 */
package com.fenvovel.mryq.api.interest

data class FriendRecommendResponse(
    val list: List<FriendRecommendItem>, // 推荐列表
    val has_more: Boolean,               // 是否有下一页
    val limit: Int                       // 每页条数
)
