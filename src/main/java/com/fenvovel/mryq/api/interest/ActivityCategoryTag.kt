/*
 * Models one activity category tag, with computed aliases over id and name and constants
 * describing a custom category choice.
 */
package com.fenvovel.mryq.api.interest

data class ActivityCategoryTag(
    val id: String,          // 标签ID
    val name: String,        // 标签名称
    val code: String,        // 标签编码
    val sort_order: Int = 0  // 排序顺序
) {
    /** 发布页使用的别名：标签ID / 标签名称 / 展示文字 */
    val tagId: String get() = id
    val tagName: String get() = name
    /**
     * Like tagName, this reads name, so the two always match.
     */
    val label: String get() = name

    companion object {
        /** 自定义活动类型的标签ID */
        const val CUSTOM_ID = "custom"
        /** 自定义类型确认时附加在名称后的后缀 */
        const val CUSTOM_CONFIRM_SUFFIX = "（自定义）"
    }
}
