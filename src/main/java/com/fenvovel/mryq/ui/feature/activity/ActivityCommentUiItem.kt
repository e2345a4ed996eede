/*
 * Holds one comment as the activity screen shows it: avatar and the three scores may be null, and
 * reply count, preview replies and images default to zero or empty.
 */
package com.fenvovel.mryq.ui.feature.activity

import com.fenvovel.mryq.model.CommentItem

data class ActivityCommentUiItem(
    val id: String,
    val createdAt: String,
    val content: String,
    val nickname: String,
    val avatar: String?,
    val moodScore: Double?,
    val funScore: Double?,
    val valueScore: Double?,
    val tags: List<String>,
    val anonymous: Boolean,
    val replyCount: Int = 0,
    val previewReplies: List<CommentItem> = emptyList(),
    val images: List<String> = emptyList(),
)
