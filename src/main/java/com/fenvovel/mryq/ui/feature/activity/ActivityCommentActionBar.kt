/*
 * Renders the bottom action bar for an activity detail page, and only when an id is present and
 * the content type is the activity type. Like and collect taps call into the view model, whose
 * callback reports success or failure, and a toast then shows a message chosen from the view
 * model's state. Comment, share and publish taps either set the caller-owned sheet flags or
 * navigate through onNavigate, so the caller decides what each flag opens.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.fenvovel.mryq.R
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.model.canReviewActivity
import com.fenvovel.mryq.model.formatReviewBlockReason
import com.fenvovel.mryq.ui.components.CommonBottomActionBar
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.fenvovel.mryq.utils.CustomToast

@Composable
internal fun ActivityCommentActionBar(
    id: String,
    contentType: String,
    viewModel: ActivityCommentViewModel,
    context: Context,
    activityMeta: ActivityItem?,
    showCommentSheet: MutableState<Boolean>,
    onNavigate: (String) -> Unit,
    showShareSheet: MutableState<Boolean>
) {
    if (id.isNotBlank() && contentType == "activity") {
        val isActivity = contentType == "activity"
        // Read once per composition; both the publish label and the onPublish handler use this
        // snapshot.
        val registered = viewModel.isRegistered
        CommonBottomActionBar(
            publishText = if (isActivity) {
                if (registered) "已报名" else "报名"
            } else {
                "发布评论"
            },
            isLiked = viewModel.isLiked,
            isCollected = viewModel.isCollected,
            likeIcon = R.drawable.hd_sc,
            shareIcon = R.drawable.hd_fx,
            publishButtonColor = Color(0xFFFB7629),
            showCommentButton = false,
            onLike = {
                viewModel.toggleLike(id, contentType) { success, message ->
                    if (success) {
                        // The message is picked from isLiked at the moment the callback runs, so
                        // it reflects the state after the toggle.
                        CustomToast.success(
                            context,
                            if (viewModel.isLiked) "点赞成功" else "取消点赞"
                        )
                    } else {
                        // A null message from the view model falls back to a generic failure text.
                        CustomToast.failure(context, message ?: "操作失败")
                    }
                }
            },
            onComment = {
                if (isActivity) {
                    // Reviewing needs loaded metadata that allows it; with null metadata the toast
                    // still shows, and formatReviewBlockReason receives null as the reason.
                    if (activityMeta != null && activityMeta.canReviewActivity()) {
                        showCommentSheet.value = true
                    } else {
                        CustomToast.info(context, formatReviewBlockReason(activityMeta?.review_block_reason))
                    }
                } else {
                    onNavigate(Routes.publishComment(id, contentType))
                }
            },
            onCollect = {
                viewModel.toggleCollect(id, contentType) { success, message ->
                    if (success) {
                        // As with likes, isCollected is read inside the callback to choose between
                        // the collected and uncollected message.
                        CustomToast.success(
                            context,
                            if (viewModel.isCollected) "收藏成功" else "取消收藏"
                        )
                    } else {
                        CustomToast.failure(context, message ?: "操作失败")
                    }
                }
            },
            onShare = {
                if (isActivity) {
                    // Only sets the flag; the caller owns this state and shows the share sheet
                    // from it.
                    showShareSheet.value = true
                }
            },
            onPublish = {
                if (isActivity) {
                    // A tap when already registered does nothing; otherwise it navigates to the
                    // registration-info route for this id.
                    if (!registered) onNavigate(InterestRoutes.registrationInfo(id, "activity"))
                } else onNavigate(Routes.publishComment(id, contentType))
            }
        )
    }
}
