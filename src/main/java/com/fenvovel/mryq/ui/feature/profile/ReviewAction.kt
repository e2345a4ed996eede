/*
 * Returns a click handler that opens the comment sheet for a reviewable activity, or shows the
 * formatted block reason as a toast when review is not allowed.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.model.canReviewActivity
import com.fenvovel.mryq.model.formatReviewBlockReason
import com.fenvovel.mryq.utils.CustomToast

internal fun ReviewAction(
    item: ActivityItem,
    context: Context,
    commentTargetId: MutableState<String?>,
    commentTargetType: MutableState<String?>,
    showCommentSheet: MutableState<Boolean>
): () -> Unit = {
    if (item.canReviewActivity()) {
        commentTargetId.value = item.activity_id
        commentTargetType.value = "activity"
        // The target id and type are set first, so the sheet opens already pointing at this
        // activity.
        showCommentSheet.value = true
    } else {
        CustomToast.info(context, formatReviewBlockReason(item.review_block_reason))
    }
}
