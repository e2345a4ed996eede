/*
 * Provides adapters and small composables for the topic post list. Extensions map comment fields
 * to an author, a parent id and a like flag, and there is a failure toast helper. Thin wrappers
 * forward to shared header components, alongside an image pager and a comment row. The pager and
 * the comment row both hand image taps to a FeedImagePreviewState, passing the image list and the
 * tapped index. The comment row keeps no state: like state, count and the busy flag come from the
 * caller, which also handles reply and like taps.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.content.Author
import com.fenvovel.mryq.api.content.CommentLikeData
import com.fenvovel.mryq.api.content.TopicDetail
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.ui.components.CommentAttachmentImages
import com.fenvovel.mryq.ui.components.FeedAvatarImage
import com.fenvovel.mryq.ui.components.FeedImagePreviewState
import com.fenvovel.mryq.ui.feature.springgala.nowkismet.TopicHeaderText
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.utils.DateUtils

// topic_post 列表分项（topicPostContentItem / topicPostImageItem / topicPostMediaItem / TopicPostCommentItem）用到的部件。

/** 评论的上级评论 id；顶级评论为 null。 */
internal fun CommentItem.parentCommentId(): String? = parent_comment_id

/** 评论作者（由评论里的用户字段组成）。 */
internal val CommentItem.author: Author?
    get() = Author(id = user_id, user_id = user_id, nickname = nickname ?: user_name, avatar = user_avatar)

/** 服务端返回的点赞状态（与 liked 同义）。 */
internal val CommentLikeData.is_liked: Boolean get() = liked

/** 失败提示。 */
internal fun showMsg(context: Context, msg: String) {
    // Always uses the failure style of CustomToast, whatever the message says.
    CustomToast.failure(context, msg)
}

/** 评论区标题「评论 N」。 */
@Composable
internal fun MomentPostCommentHeader(commentTotal: Int) {
    // Passes the total straight through as the header's count.
    MomentCommentsHeader(count = commentTotal)
}

/** 帖子标题与正文；正文以标题开头时去掉重复的标题。 */
@Composable
internal fun MomentPostContentSection(topicDetail: TopicDetail) = TopicHeaderText(topicDetail)

/**
 * 帖子图片的横向翻页，右下角显示「当前 / 总数」，点图片打开预览。没有图片时不占位。
 * 作者信息在 [TopicPostMediaHeader]，这里只用图片。
 */
@Composable
internal fun MomentPostImagePager(
    displayImages: List<String>,
    topicDetail: TopicDetail?,
    topicId: String,
    onNavigate: (String) -> Unit,
    commentImagePreviewState: FeedImagePreviewState
) {
    // Returning before rememberPagerState means no pager state is created for an empty list, so
    // the pager never gets a page count of zero.
    if (displayImages.isEmpty()) return
    // The page count is a lambda, so the pager reads the current list size whenever it needs it.
    val pagerState = rememberPagerState(pageCount = { displayImages.size })
    // aspectRatio(1f) makes the pager a full-width square, and Crop fills each page without
    // distortion.
    Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f)) {
        // Tapping any page opens the preview with the whole list and that page's index, so the
        // preview starts on the image being shown.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            AsyncImage(
                model = displayImages[page],
                contentDescription = topicDetail?.title,
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { commentImagePreviewState.open(displayImages, page) },
                contentScale = ContentScale.Crop
            )
        }
        // The counter is 1-based, so currentPage 0 of 3 images reads 1/3. A single image shows no
        // counter.
        if (displayImages.size > 1) {
            // The first padding keeps the badge 12 dp from the corner. The background comes before
            // the inner padding, so the dark pill surrounds the text with 8 by 2 dp of room.
            Text(
                "${pagerState.currentPage + 1}/${displayImages.size}",
                color = Color.White,
                fontSize = 12.sp,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(12.dp)
                    .background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            )
        }
    }
}

/** 图文帖顶部的作者行（头像、昵称、时间），点击进入作者空间。 */
@Composable
internal fun TopicPostMediaHeader(
    topicDetail: TopicDetail,
    topicId: String,
    onNavigate: (String) -> Unit
) {
    // Forwards all three arguments unchanged to the shared author header.
    MomentDetailAuthorHeader(detail = topicDetail, topicId = topicId, onNavigate = onNavigate)
}

/** 单条评论行：头像、昵称、内容、图片（点开预览）、时间、回复与点赞；请求中点赞不可点。 */
@Composable
internal fun CommentItem(
    comment: CommentItem,
    isLiked: Boolean,
    likeCount: Int,
    isBusy: Boolean,
    imagePreviewState: FeedImagePreviewState,
    onReplyClick: () -> Unit,
    onLikeClick: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The avatar is clipped to a 32 dp circle whatever the shape of the source image.
        FeedAvatarImage(url = comment.user_avatar, modifier = Modifier.size(32.dp).clip(CircleShape), size = 32.dp)
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            // An empty userName falls back to 用户.
            Text(comment.userName.ifEmpty { "用户" }, color = Color(0xFF666666), fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            // Tapping the comment text does the same as the 回复 link, so a reply can start from
            // either.
            Text(
                comment.content,
                color = Color(0xFF333333),
                fontSize = 15.sp,
                lineHeight = 21.sp,
                modifier = Modifier.clickable(onClick = onReplyClick)
            )
            // The attachment block and its 6 dp spacer are added only for a non-empty list. A tap
            // opens the preview at the tapped index within this comment's images.
            val images = comment.images.orEmpty()
            if (images.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                CommentAttachmentImages(
                    images = images,
                    imageSize = 72.dp,
                    onImageClick = { index -> imagePreviewState.open(images, index) }
                )
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(DateUtils.formatRelativeTime(comment.created_at), color = Color(0xFF999999), fontSize = 12.sp)
                Spacer(Modifier.width(14.dp))
                Text("回复", color = Color(0xFF666666), fontSize = 12.sp, modifier = Modifier.clickable(onClick = onReplyClick))
                // The weighted spacer pushes the like control to the right edge of the row.
                Spacer(Modifier.weight(1f))
                // While isBusy is true the like control ignores taps, so a second toggle can't
                // start while one is pending.
                Row(
                    modifier = Modifier.clickable(enabled = !isBusy, onClick = onLikeClick),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon and its description both follow isLiked, so the description names
                    // the action a tap will take.
                    Image(
                        painter = painterResource(if (isLiked) R.drawable.is_liked_sel else R.drawable.is_liked),
                        contentDescription = if (isLiked) "取消点赞" else "点赞",
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(Modifier.width(3.dp))
                    // Negative counts display as 0; for example, -1 shows 0.
                    Text(likeCount.coerceAtLeast(0).toString(), color = Color(0xFF999999), fontSize = 12.sp)
                }
            }
        }
    }
}
