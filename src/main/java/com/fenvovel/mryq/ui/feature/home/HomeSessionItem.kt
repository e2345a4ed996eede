/*
 * One session row; the raw timestamp and message count may be absent.
 */
package com.fenvovel.mryq.ui.feature.home

data class HomeSessionItem(
    val sessionId: String,
    val lastMessage: String,
    val timeLabel: String,
    val timestampRaw: String? = null,
    val messageCount: Int? = null
)
