package com.fenvovel.mryq.api.interest

/**
 * Element type of getActivityCategoryTags; property names mirror the snake_case response keys.
 */
data class ActivityCategoryTag(
    val id: String,          // 标签ID
    val name: String,        // 标签名称
    val code: String,        // 标签编码
    val sort_order: Int = 0  // 排序顺序
)
