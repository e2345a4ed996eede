/*
 * Holds one pending comment highlight in a shared singleton; consume hands it out once, and
 * toCommentItem converts it to a CommentItem.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import com.fenvovel.mryq.model.CommentItem

object InteractionCommentHighlightStore {

    data class Highlight(
        val commentId: String,
        val content: String? = null,
        val nickname: String? = null,
        val avatar: String? = null,
        val createdAt: String? = null
    )

    /**
     * Volatile makes a write on one thread visible to others.
     */
    @Volatile
    var pending: Highlight? = null

    fun consume(expectedCommentId: String? = null): Highlight? {
        val p = pending ?: return null
        val expect = expectedCommentId?.trim()?.takeIf { it.isNotBlank() }
        // A null or blank expected id matches any highlight; a mismatch leaves pending untouched.
        if (expect != null && p.commentId != expect) return null
        pending = null
        return p
    }

    fun toCommentItem(highlight: Highlight): CommentItem = CommentItem(
        commentId = highlight.commentId,
        content = highlight.content.orEmpty(),
        createdAt = highlight.createdAt.orEmpty(),
        nickname = highlight.nickname,
        avatar = highlight.avatar
    )
}
