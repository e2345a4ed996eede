package com.fenvovel.mryq.ui.components

/**
 * 评论回复来源枚举
 * 用于区分内容评论回复和评价回复
 */
enum class CommentReplySource {
    /**
     * This is the default source when rememberCommentRepliesState is called without one.
     */
    CONTENT_COMMENT,    // 内容评论
    REVIEW              // 评价
}
