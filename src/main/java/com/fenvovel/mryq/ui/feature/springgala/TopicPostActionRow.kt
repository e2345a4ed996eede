/*
 * Draws the bottom action bar for a topic post, with like, comment, collect and share groups that
 * each take an equal share of the width. The caller owns every piece of state as a MutableState.
 * This function reads that state to choose icons, tints and counts, and writes it back when a
 * group is tapped. Like and collect send a request through the view model and change local state
 * only inside the success callback. Comment and share just set true the flags passed in, and
 * commentTotal is a plain value that this bar never changes.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R
import com.fenvovel.mryq.utils.CustomToast

@Composable
fun TopicPostActionRow(
    navBarBottomInset: Dp,
    viewModel: TopicDetailViewModel,
    contentId: String,
    context: Context,
    isLiked: MutableState<Boolean>,
    likeCount: MutableState<Int>,
    showCommentInput: MutableState<Boolean>,
    commentTotal: Int,
    isCollected: MutableState<Boolean>,
    collectCount: MutableState<Int>,
    showShareSheet: MutableState<Boolean>
) {

    // The bottom padding adds the navigation bar inset to the base 12.dp, so an inset of 24.dp
    // gives 36.dp and keeps the buttons clear of the system bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(
                start = 16.dp,
                top = 12.dp,
                end = 16.dp,
                bottom = 12.dp + navBarBottomInset
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {

        // 点赞：按当前状态发送 like / unlike，成功后本地更新状态和计数
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable {
                    // The action string comes from the state at tap time, so an already liked post
                    // sends "unlike". The callback flips the state only when ok is true, so a
                    // failed request leaves the icon and count as they were.
                    viewModel.likePostDetail(
                        action = if (isLiked.value) "unlike" else "like",
                        contentId = contentId
                    ) { ok, msg ->
                        if (ok) {
                            isLiked.value = !isLiked.value
                            // The count is adjusted after the flip, so its sign follows the new
                            // state: liking at 10 gives 11, and unliking at 0 would give -1 but
                            // coerceAtLeast holds it at 0.
                            likeCount.value =
                                (likeCount.value + if (isLiked.value) 1 else -1).coerceAtLeast(0)
                        } else {
                            // When the failure carries no message, the toast shows the fixed
                            // fallback text instead.
                            CustomToast.failure(context, msg ?: "操作失败")
                        }
                    }
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both the drawable and the tint switch on isLiked, orange when liked and grey
            // otherwise, so they always match the count shown beside them.
            Icon(
                painter = painterResource(
                    if (isLiked.value) R.drawable.dz_sel else R.drawable.dz
                ),
                contentDescription = "点赞",
                modifier = Modifier.size(20.dp),
                tint = if (isLiked.value) Color(0xFFFD6D03) else Color(0xFF666666)
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = likeCount.value.toString(),
                color = Color(0xFF666666),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }

        // 评论：打开评论输入框
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable {
                    // This only sets the flag to true. Nothing in this bar ever sets it back to
                    // false.
                    showCommentInput.value = true
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(R.drawable.pl),
                contentDescription = "评论",
                modifier = Modifier.size(20.dp),
                tint = Color(0xFF666666)
            )
            Spacer(modifier = Modifier.width(4.dp))
            // commentTotal is not state, so the number shown changes only when the caller
            // recomposes this bar with a new value.
            Text(
                text = commentTotal.toString(),
                color = Color(0xFF666666),
                fontSize = 13.sp
            )
        }

        // 收藏：按当前状态发送 collect / uncollect，成功后本地更新状态和计数
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable {
                    viewModel.collectPostDetail(
                        action = if (isCollected.value) "uncollect" else "collect",
                        contentId = contentId
                    ) { ok, msg ->
                        if (ok) {
                            // Same success-only update as the like group, keyed on isCollected and
                            // using the "collect"/"uncollect" action chosen above.
                            isCollected.value = !isCollected.value
                            collectCount.value =
                                collectCount.value + if (isCollected.value) 1 else -1
                            // The clamp here is a separate write after the sum, so uncollecting at
                            // 0 first stores -1 and then resets it to 0.
                            if (collectCount.value < 0) {
                                collectCount.value = 0
                            }
                        } else {
                            CustomToast.failure(context, msg ?: "操作失败")
                        }
                    }
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Unlike the like icon, the unselected tint here is the darker 0xFF333333, while the
            // selected tint is the same orange.
            Icon(
                painter = painterResource(
                    if (isCollected.value) R.drawable.is_collection_sel else R.drawable.is_collection
                ),
                contentDescription = "收藏",
                modifier = Modifier.size(20.dp),
                tint = if (isCollected.value) Color(0xFFFD6D03) else Color(0xFF333333)
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = collectCount.value.toString(),
                color = Color(0xFF666666),
                fontSize = 13.sp
            )
        }

        // 分享：打开分享面板
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable {
                    // Like the comment group, this only raises the flag and never lowers it.
                    showShareSheet.value = true
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(R.drawable.hd_fx1),
                contentDescription = "分享",
                modifier = Modifier.size(20.dp),
                tint = Color(0xFF333333)
            )
            Spacer(modifier = Modifier.width(4.dp))
            // The share group shows a fixed label instead of a count, because no share count is
            // passed in.
            Text(
                text = "分享",
                color = Color(0xFF333333),
                fontSize = 13.sp
            )
        }

    }
}
