/*
 * One past chat session, with its id, question, display time label and an optional raw timestamp.
 */
package com.fenvovel.mryq.ui.feature.home

data class HomeChatHistoryItem(
    val sessionId: String,
    val question: String,
    val timeLabel: String,
    val timestampRaw: String? = null,
)
