/*
 * Carries comment options through navigation routes as query parameters and prepares comment lists
 * for display. appendQuery writes the openComments and highlightCommentId parameters, and the read
 * functions turn raw argument strings back into values. findCommentDeep and pinCommentToTop then
 * move a highlighted comment to the front of a list.
 */
package com.fenvovel.mryq.ui.navigation

import android.net.Uri
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.fenvovel.mryq.model.CommentItem

object CommentNavigation {
    const val OPEN_COMMENTS = "openComments"
    const val HIGHLIGHT_COMMENT_ID = "highlightCommentId"

    /**
     * Both arguments have defaults, so routes built without these query parameters still match.
     */
    val navArguments: List<NamedNavArgument> = listOf(
        navArgument(OPEN_COMMENTS) {
            type = NavType.BoolType
            defaultValue = false
        },
        navArgument(HIGHLIGHT_COMMENT_ID) {
            type = NavType.StringType
            defaultValue = ""
        }
    )

    /**
     * Only the exact text "true" counts; null, "TRUE" or "1" all read as false.
     */
    fun readOpenComments(raw: String?): Boolean = raw == "true"

    /**
     * Blank ids become null, so the empty default means no highlight.
     */
    fun readHighlightCommentId(raw: String?): String? = raw
        ?.trim()
        ?.takeIf { it.isNotBlank() }

    fun appendQuery(
        baseRoute: String,
        openComments: Boolean = false,
        highlightCommentId: String? = null
    ): String {
        val highlight = highlightCommentId?.trim()?.takeIf { it.isNotBlank() }
        // With nothing to add the route is returned unchanged, e.g. "post/7" stays "post/7".
        if (!openComments && highlight == null) return baseRoute

        val params = buildList {
            if (openComments) add("$OPEN_COMMENTS=true")
            highlight?.let { add("$HIGHLIGHT_COMMENT_ID=${Uri.encode(it)}") }
        }
        if (params.isEmpty()) return baseRoute

        // Example: base "post/7?x=1" with openComments true and id "a b" gives
        // "post/7?x=1&openComments=true&highlightCommentId=a%20b".
        return baseRoute + (if (baseRoute.contains("?")) "&" else "?") + params.joinToString("&")
    }

    fun findCommentDeep(
        comments: List<CommentItem>,
        commentId: String
    ): CommentItem? {
        val wanted = commentId.trim()
        if (wanted.isBlank()) return null
        // The search goes one level deep, covering top-level comments and their direct replies in
        // list order, and the first match wins.
        comments.forEach { item ->
            if (item.comment_id == wanted) return item
            item.replies.orEmpty().firstOrNull { it.comment_id == wanted }?.let { return it }
        }
        return null
    }

    fun pinCommentToTop(
        comments: List<CommentItem>,
        highlightCommentId: String?,
        fallbackComment: CommentItem? = null
    ): List<CommentItem> {
        val wanted = highlightCommentId?.trim()?.takeIf { it.isNotBlank() } ?: return comments
        // fallbackComment lets a comment that is not in the list still be pinned.
        val target = findCommentDeep(comments, wanted) ?: fallbackComment ?: return comments
        // Any top-level entry with the same id is removed so it does not appear twice; a pinned
        // reply stays inside its parent's replies.
        return listOf(target) + comments.filterNot { it.comment_id == target.comment_id }
    }
}
