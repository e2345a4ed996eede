package com.fenvovel.mryq.ui.components

import com.fenvovel.mryq.model.CommentItem

/** 发评/回复成功后主页 / 点赞展示字段更新。 */
data class CommentPostUiUpdate(
    val comments: List<CommentItem>,
    val commentTotal: Int,
    val likedCommentIds: Map<String, Boolean>,
    val commentLikeCounts: Map<String, Int>,
    val appendReplyRootId: String? = null,
    val appendReply: CommentItem? = null,
    /** true 时需拉取评论列表刷新。 */
    val needsCommentListRefresh: Boolean = false,
)
