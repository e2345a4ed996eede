/*
 * Holds a channel whose name may be written as "display|feed", and derives a UI label and a
 * feed-type string from it. The fallback mapping in feedTypeValue and both flag checks rely on
 * displayName.
 */
package com.fenvovel.mryq.model

/** 频道项 */
data class ChannelItem(
    val id: String,
    val name: String,
    val code: String? = null,
    val icon: String? = null,
    val color: String? = null,
    val sort_order: Int? = null,
    val scope: String? = null,
    val owner_user_id: String? = null,
    val is_selectable: Boolean = true,
    val is_forced: Boolean = false,
    val status: String? = null,
    val in_my_list: Boolean? = null,
    val is_discovery: Boolean? = null
) {
    /**
     * UI 展示名称：
     * - 频道名称写成：display|feed_type 时，只返回 display
     * - display 为空时返回完整名称
     */
    fun displayName(): String {
        val raw = name.trim()
        // Splits at the first pipe, so "热门推荐|13" gives "热门推荐"; a name with no pipe comes back
        // whole.
        val displayPart = raw.substringBefore('|').trim()
        // A name like "|13" leaves a blank part, so the whole trimmed name is returned instead.
        return displayPart.ifBlank { raw }
    }

    /**
     * feed_type 字符串：
     * - 已以 null-content| 开头 -> 原样返回
     * - display|13 -> null-content|13
     * - 兴趣课程、摄影旅行/摄影旅游 使用固定映射
     * - 其他：null-content|co,ar,vi,to,ac
     */
    fun feedTypeValue(): String {
        val raw = name.trim()
        if (raw.startsWith("null-content|", ignoreCase = true)) return raw
        // The empty default sends a name without a pipe to the fallback mapping; "推荐|13" yields
        // "null-content|13".
        val feedPart = raw.substringAfter('|', "").trim()
        if (feedPart.isNotBlank()) return "null-content|$feedPart"
        return when (displayName()) {
            "兴趣课程" -> "null-content|co"
            "摄影旅行", "摄影旅游" -> "null-content|vi"
            else -> "null-content|co,ar,vi,to,ac"
        }
    }

    /**
     * Either the code or the display label is enough to match.
     */
    fun isHotRecommend(): Boolean = code == "hot_recommend" || displayName() == "热门推荐"

    fun isCommunityGala(): Boolean = code == "community_gala" || displayName() == "社区春晚"
}
