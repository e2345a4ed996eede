/*
 * Builds the bottom action bar for the course detail page from a course and three mutable flags
 * that the caller owns. Like and collect taps ask the view model for the opposite of the current
 * flag and flip the flag only when the callback reports success. Comment and buy taps navigate to
 * routes built from the course id, and share only sets the share-sheet flag. Nothing renders until
 * a course is present.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.ui.components.CommonBottomActionBar
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.fenvovel.mryq.utils.CustomToast

class CourseDetailBottomBar(
    private val course: InterestCourseItem?,
    private val viewModel: CourseDetailViewModel,
    private val context: Context,
    private val onNavigate: (String) -> Unit,
    private val isLiked: MutableState<Boolean>,
    private val isCollected: MutableState<Boolean>,
    private val showShareSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Returning early lets the remembered lambdas below use course without null checks,
        // because a smart cast applies to this private val.
        if (course == null) return

        val isPurchased = course.is_purchased
        // Purchase state is checked before price, so a purchased free course still shows the
        // purchased label. An unpurchased course priced at 0.0 or below shows the free label.
        val buyText = when {
            isPurchased -> "已购买"
            course.price <= 0.0 -> "免费领取"
            else -> "购买"
        }

        val primaryColor = Color(0xFFFD6D03)
        val gradientColors = listOf(Color(0xFFFD6D03), Color(0xFFFF7E22))

        // isLiked is read inside the lambda when it is tapped, so the remembered lambda sees the
        // current value even though isLiked is not a remember key.
        val onLike: () -> Unit = remember(viewModel, course, context) {
            {
                viewModel.likeContent(
                    action = if (isLiked.value) "unlike" else "like",
                    contentId = course.course_id,
                ) { success: Boolean, message: String? ->
                    if (success) {
                        isLiked.value = !isLiked.value
                        CustomToast.success(context, if (isLiked.value) "点赞成功" else "取消点赞成功")
                    } else {
                        CustomToast.failure(context, message ?: "操作失败")
                    }
                }
            }
        }
        val onComment: () -> Unit = remember(onNavigate, course) {
            {
                onNavigate(
                    InterestRoutes.publishComment(
                        id = course.course_id,
                        contentType = "course",
                        title = course.title,
                    ),
                )
            }
        }
        val onCollect: () -> Unit = remember(viewModel, course, context) {
            {
                viewModel.collectContent(
                    action = if (isCollected.value) "uncollect" else "collect",
                    contentId = course.course_id,
                ) { success: Boolean, message: String? ->
                    if (success) {
                        isCollected.value = !isCollected.value
                        CustomToast.success(context, if (isCollected.value) "收藏成功" else "取消收藏")
                    } else {
                        CustomToast.failure(context, message ?: "操作失败")
                    }
                }
            }
        }
        val onShare: () -> Unit = remember { { showShareSheet.value = true } }
        // isPurchased is a key, so the lambda is rebuilt when the purchase state changes. A
        // purchased course only shows a toast instead of opening payment.
        val onBuy: () -> Unit = remember(isPurchased, context, onNavigate, course) {
            {
                if (isPurchased) {
                    CustomToast.success(context, "已购买")
                } else {
                    onNavigate(
                        InterestRoutes.pendingPayment(
                            id = course.course_id,
                            type = "course",
                        ),
                    )
                }
            }
        }

        // The bar receives plain Boolean snapshots of the flags, and reading them here makes this
        // composable recompose after a toggle succeeds.
        CommonBottomActionBar(
            onLikeClick = onLike,
            onCommentClick = onComment,
            onCollectClick = onCollect,
            onShareClick = onShare,
            onBuyClick = onBuy,
            buyText = buyText,
            isLiked = isLiked.value,
            isCollected = isCollected.value,
            primaryColor = primaryColor,
            gradientColors = gradientColors,
        )
    }
}
