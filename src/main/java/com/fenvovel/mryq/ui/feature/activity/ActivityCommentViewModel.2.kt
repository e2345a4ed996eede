package com.fenvovel.mryq.ui.feature.activity

import com.fenvovel.mryq.model.ActivityReviewItem
import com.fenvovel.mryq.model.CommentItem

private fun CommentItem.toUiItem(): ActivityCommentUiItem {
    // Blank values are skipped; a user_id "abcdef" yields its first four characters "abcd" plus an
    // ellipsis.
    val displayName = nickname?.takeIf { it.isNotBlank() }
        ?: user_name?.takeIf { it.isNotBlank() }
        ?: user_id?.takeIf { it.isNotBlank() }?.let { "用户${it.take(4)}..." }
        ?: "用户"
    return ActivityCommentUiItem(
        commentId = comment_id,
        createdAt = created_at,
        content = content,
        displayName = displayName,
        userAvatar = user_avatar,
        moodScore = null,
        funScore = null,
        valueScore = null,
        tags = emptyList(),
        anonymous = false,
        images = images.orEmpty().filter { it.isNotBlank() }
    )
}

private fun ActivityReviewItem.toUiItem(): ActivityCommentUiItem {
    // Only an explicit true counts as anonymous; anonymous reviews also hide the avatar.
    val isAnonymous = anonymous == true
    val displayName = if (isAnonymous) {
        "匿名用户"
    } else {
        nickname?.takeIf { it.isNotBlank() }
            ?: user_name?.takeIf { it.isNotBlank() }
            ?: user_id?.takeIf { it.isNotBlank() }?.let { "用户${it.take(4)}..." }
            ?: "用户"
    }
    // Without review_id, the id joins created_at and user_id; reply_count wins over the loaded
    // replies' size.
    return ActivityCommentUiItem(
        commentId = review_id ?: (created_at.orEmpty() + user_id.orEmpty()),
        createdAt = created_at.orEmpty(),
        content = content.orEmpty(),
        displayName = displayName,
        userAvatar = if (isAnonymous) null else user_avatar,
        moodScore = mood_score,
        funScore = fun_score,
        valueScore = value_score,
        tags = tags.orEmpty(),
        anonymous = isAnonymous,
        replyCount = reply_count ?: replies.orEmpty().size,
        replies = replies.orEmpty(),
        images = images.orEmpty().filter { it.isNotBlank() }
    )
}
