/*
 * Draws the chat-side rows of the home screen: chat turns, the network-error row, swipeable
 * conversation rows and the capture-page mode pill. HomeChatMessageBubble reads a
 * HomeChatMessageItem. The role picks the side, avatar and text style, and isThinking replaces the
 * content with a spinner. AgentConversationDismissibleItem wraps a row in SwipeToDismissBox and
 * leaves list changes to its onDelete callback. The zoom functions at the end only forward to the
 * shared ui.components versions and pass an empty callback as the first argument.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.components.ChatMarkdownText
import kotlinx.coroutines.launch

/**
 * The user bubble fill is also the spinner colour of a thinking turn, so changing it recolours
 * both.
 */
private val HomeChatUserBubble = Color(0xFFFD6D03)
private val HomeChatAgentBubble = Color(0xFFF5F5F5)
internal val ConversationDivider = Color(0xFFF0F0F0)

/** 首页当前对话的智能体：头像与名字。 */
data class HomeAgentItem(
    val id: String,
    val name: String,
    @DrawableRes val avatarRes: Int,
)

/** 首页默认智能体「问伴」。 */
val HomeDefaultAgent = HomeAgentItem(id = "ww", name = "问伴", avatarRes = R.drawable.agent_dd)

/**
 * One chat turn: the user's on the right with their avatar, the agent's on the left. A thinking
 * turn shows a small spinner in place of text.
 */
@Composable
fun HomeChatMessageBubble(
    message: HomeChatMessageItem,
    userAvatarUrl: String,
    @DrawableRes agentAvatarRes: Int,
) {
    // The role check ignores case, so "USER" or "User" also puts the turn on the right; any other
    // role value is drawn as the agent on the left.
    val isUser = message.role.equals("user", ignoreCase = true)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The agent avatar is emitted before the bubble, so with Arrangement.Start it sits at the
        // far left; the user avatar is emitted after the bubble, so it ends up at the far right.
        if (!isUser) {
            Image(
                painter = painterResource(agentAvatarRes),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(36.dp).clip(CircleShape),
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        // widthIn(max = 260.dp) caps the bubble so long text wraps inside it and does not push the
        // avatar off screen. Clip comes before background so the fill follows the rounded corners,
        // and padding comes last so the spacing sits inside the fill.
        Box(
            modifier = Modifier
                .widthIn(max = 260.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (isUser) HomeChatUserBubble else HomeChatAgentBubble)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            when {
                // isThinking is tested before the role, so a thinking turn shows only the spinner
                // for either side, even when content already holds text.
                message.isThinking -> CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = HomeChatUserBubble,
                )
                // User text is drawn as plain Text in white, while agent content goes through
                // ChatMarkdownText.
                isUser -> Text(text = message.content, color = Color.White, fontSize = 16.sp, lineHeight = 23.sp)
                else -> ChatMarkdownText(text = message.content)
            }
        }
        if (isUser) {
            Spacer(modifier = Modifier.width(8.dp))
            // A blank URL becomes a null model, so nothing is loaded and only the grey circular
            // background shows in the 36dp slot.
            AsyncImage(
                model = userAvatarUrl.ifBlank { null },
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(36.dp).clip(CircleShape).background(Color(0xFFEEEEEE)),
            )
        }
    }
}

/** 超时 / 网络异常行：标签 + 说明。 */
@Composable
fun HomeChatNetworkErrorRow(error: HomeChatNetworkError) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is a small red chip; the message beside it has no maxLines, so a long
        // explanation wraps onto more lines.
        Text(
            text = error.label,
            color = Color.White,
            fontSize = 12.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFFFF4D4F))
                .padding(horizontal = 6.dp, vertical = 2.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = error.message, color = Color(0xFF999999), fontSize = 14.sp)
    }
}

/**
 * A conversation row that deletes on a swipe from end to start; a tap opens it. The row springs
 * back after the swipe, and onDelete decides what happens to the list.
 */
@Composable
fun AgentConversationDismissibleItem(
    item: AgentConversationItem,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    // After onDelete runs, reset() returns this state to its settled position, so a row that
    // onDelete keeps in the list can be swiped again.
    val state = rememberSwipeToDismissBoxState()
    val scope = rememberCoroutineScope()
    SwipeToDismissBox(
        state = state,
        enableDismissFromStartToEnd = false,
        // Called once when a swipe settles (end to start, the only one enabled); the row then springs back.
        onDismiss = {
            onDelete()
            scope.launch { state.reset() }
        },
        backgroundContent = {
            Box(
                modifier = Modifier.fillMaxWidth().background(Color(0xFFFF4D4F)).padding(end = 20.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The background is aligned to CenterEnd because only the end-to-start swipe is
                // enabled, which uncovers the right edge.
                Text(text = "删除", color = Color.White, fontSize = 15.sp)
            }
        },
    ) {
        // The white fill hides the red background until the row is dragged. clickable comes before
        // padding, so the whole padded row is tappable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(item.avatarRes),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(48.dp).clip(CircleShape),
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column all remaining width, so the unread badge stays at
            // the end and lastMessage ellipsizes on one line.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = item.name, color = Color(0xFF1A1A1A), fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    if (item.isOfficial) {
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = "官方",
                            color = Color(0xFFFD6D03),
                            fontSize = 10.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color(0xFFFFF0E5))
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                        )
                    }
                }
                Text(
                    text = item.lastMessage,
                    color = Color(0xFF999999),
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The badge shows only for a positive count and prints the number as-is, with no cap;
            // 120 shows "120", while 0 shows nothing.
            if (item.unreadCount > 0) {
                Text(
                    text = item.unreadCount.toString(),
                    color = Color.White,
                    fontSize = 11.sp,
                    modifier = Modifier.clip(CircleShape).background(Color(0xFFFF4D4F)).padding(horizontal = 6.dp, vertical = 1.dp),
                )
            }
        }
    }
}

/** 拍摄页「照片 / 视频」切换胶囊。 */
@Composable
internal fun ModePill(text: String, selected: Boolean, onClick: () -> Unit) {
    // Selected is black bold text on a white pill; unselected is white normal text on a
    // translucent fill.
    Text(
        text = text,
        color = if (selected) Color.Black else Color.White,
        fontSize = 14.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) Color.White else Color(0x33FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    )
}

// 预览图缩放：沿用 ui.components 的缩放实现，不上报缩放状态。
internal suspend fun animateZoom(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    targetScale: Float,
    maxOffsetX: Float,
    maxOffsetY: Float,
) = com.fenvovel.mryq.ui.components.animateZoom({}, scale, offsetX, offsetY, targetScale, maxOffsetX, maxOffsetY)

/**
 * Like animateZoom above, this forwards to the shared implementation with an empty callback as the
 * first argument.
 */
internal fun resetZoom(scale: MutableFloatState, offsetX: MutableFloatState, offsetY: MutableFloatState) =
    com.fenvovel.mryq.ui.components.resetZoom({}, scale, offsetX, offsetY)

/**
 * The extension form lets callers write offset.constrainOffset(scale, max); the receiver becomes
 * the first argument of the shared function.
 */
internal fun Float.constrainOffset(scale: Float, maxOffset: Float): Float =
    com.fenvovel.mryq.ui.components.constrainOffset(this, scale, maxOffset)
