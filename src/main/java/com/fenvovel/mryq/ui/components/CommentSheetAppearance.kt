/*
 * Immutable display settings for a comment sheet, with two ready-made presets. Callers can derive
 * variants through the data class copy.
 */
package com.fenvovel.mryq.ui.components

data class CommentSheetAppearance(
    val titlePrefix: String? = null,
    val inputPlaceholder: String = "我来说两句",
    val useActivityCommentItem: Boolean = false,
    val useCompactInput: Boolean = false,
    val showTotalCount: Boolean = true
) {
    companion object {
        val Default = CommentSheetAppearance()

        /**
         * The activity preset turns on the activity item and compact input, and hides the total
         * count.
         */
        val Activity = CommentSheetAppearance(
            titlePrefix = "活动评论",
            inputPlaceholder = "有爱评论，广交益友",
            useActivityCommentItem = true,
            useCompactInput = true,
            showTotalCount = false
        )
    }
}
