/*
 * Pairs a section title with the history items listed under it.
 */
package com.fenvovel.mryq.ui.feature.home

data class HomeChatHistoryGroup(
    val title: String,
    val items: List<HomeChatHistoryItem>,
)
