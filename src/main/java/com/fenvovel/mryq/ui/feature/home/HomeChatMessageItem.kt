/*
 * One chat message for display. isThinking defaults to false, and networkError stays null unless a
 * HomeChatNetworkError is attached.
 */
package com.fenvovel.mryq.ui.feature.home

data class HomeChatMessageItem(
    val id: String,
    val role: String,
    val content: String,
    val timeLabel: String? = null,
    val timestampRaw: String? = null,
    val isThinking: Boolean = false,
    val networkError: HomeChatNetworkError? = null,
)
