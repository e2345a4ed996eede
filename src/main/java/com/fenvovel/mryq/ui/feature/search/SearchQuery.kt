/*
 * Builds the search feed type from the cleaned keyword, a pipe, and the type codes chosen by tab.
 */
package com.fenvovel.mryq.ui.feature.search

private const val SEARCH_ALL_TYPES = "co,ar,vi,to,ac"

/** 生成“关键词|类型列表”形式的搜索类型，关键词为空时返回 null */
fun buildSearchFeedType(keyword: String, tabIndex: Int): String? {
    // Text from the first '|' onward is dropped, so " cat|x " with tab 1 yields "cat|vi".
    val normalizedKeyword = normalizeSearchKeyword(keyword)
    if (normalizedKeyword.isBlank()) return null
    // Tab 0 or any other unlisted index searches all five types.
    val types = when (tabIndex) {
        1 -> "vi"
        2 -> "ac"
        3 -> "co"
        4 -> "ar"
        5 -> "to"
        else -> SEARCH_ALL_TYPES
    }
    return "$normalizedKeyword|$types"
}

/** 去掉首尾空白以及第一个 '|' 及其后的内容 */
fun normalizeSearchKeyword(keyword: String): String =
    keyword.trim().substringBefore('|').trim()
