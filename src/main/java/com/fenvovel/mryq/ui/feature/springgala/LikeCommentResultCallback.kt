/*
 * Finishes a like or unlike request started by LikeCommentAction. It clears the comment's busy
 * flag on every result. On failure it also restores the liked flag and count captured before the
 * optimistic update and shows a toast.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.fenvovel.mryq.utils.CustomToast

class LikeCommentResultCallback(
    private val busyCommentIds: SnapshotStateMap<String, Boolean?>,
    private val commentId: String,
    private val likedCommentIds: SnapshotStateMap<String, Boolean?>,
    private val isCommentLiked: Boolean,
    private val commentLikeCounts: SnapshotStateMap<String, Int?>,
    private val likeCountForComment: Int,
    private val context: Context
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, msg: String?) {
        busyCommentIds[commentId] = false
        if (!success) {
            // 回滚
            likedCommentIds[commentId] = isCommentLiked
            commentLikeCounts[commentId] = likeCountForComment
            // Uses a fixed message when the server sends none.
            CustomToast.failure(context, msg ?: "操作失败")
        }
    }
}
