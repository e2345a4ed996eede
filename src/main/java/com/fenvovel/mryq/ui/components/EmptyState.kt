/*
 * Renders placeholder views in Jetpack Compose for empty content, empty comment sections and
 * network failures. EmptyState is the general centred column: a drawable or an icon, a message and
 * an optional sub-message. WenbanEmptyState pins it to the wenban_kong drawable with a larger bold
 * title and an upward shift, so callers only pass text, gaps and offset. CommentEmptyState and
 * NetworkErrorState build their own columns on the same drawable. Several functions take alias
 * parameters whose defaults chain back to the primary name, so the last alias in the chain wins
 * when more than one is passed.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R

@Composable
fun EmptyState(
    modifier: Modifier = Modifier,
    message: String = "暂无数据",
    icon: ImageVector = Icons.Default.Info,
    imageRes: Int? = null,
    imageSize: Dp = 140.dp,
    messageColor: Color = Color(0xFF999999),
    messageSize: TextUnit = 14.sp,
    messageWeight: FontWeight = FontWeight.Normal,
    imageSpacing: Dp = 16.dp,
    messageOffsetY: Dp = 0.dp,
    offsetY: Dp = 0.dp,
    subMessage: String? = null,
    subMessageColor: Color = Color(0xFF999999),
    subMessageSize: TextUnit = 14.sp,
    subSpacing: Dp = 8.dp,
    // Other callers' names for message.
    title: String = message,
    text: String = title,
) {
    // The text default chains to title, and the title default chains to message, so passing any
    // one of them sets the shown text. If several are passed, text beats title and title beats
    // message: EmptyState(message = "A", title = "B") shows "B".
    val message = text
    // The offset comes after fillMaxSize, so it moves the centred content without changing the
    // column's measured size. With offsetY = -90.dp the group sits 90dp above the true centre.
    Column(
        modifier = modifier
            .fillMaxSize()
            .offset(y = offsetY),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A non-null imageRes takes precedence and icon is ignored. imageSize only affects the
        // drawable: its width is fixed and FillWidth lets the height follow the image's
        // proportions. The fallback icon is always 64dp and gray.
        if (imageRes != null) {
            Image(
                painter = painterResource(id = imageRes),
                contentDescription = null,
                modifier = Modifier.width(imageSize),
                contentScale = ContentScale.FillWidth
            )
        } else {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Color.Gray
            )
        }
        // A zero or negative gap adds no Spacer at all, so the message sits directly under the
        // image.
        if (imageSpacing > 0.dp) {
            Spacer(modifier = Modifier.height(imageSpacing))
        }
        // messageOffsetY moves only where the message is drawn, not its layout slot, so the
        // sub-message keeps its position below.
        Text(
            text = message,
            modifier = Modifier.offset(y = messageOffsetY),
            color = messageColor,
            fontSize = messageSize,
            fontWeight = messageWeight
        )
        // A null or blank sub-message drops both its spacer and its text, leaving no stray gap.
        if (!subMessage.isNullOrBlank()) {
            if (subSpacing > 0.dp) {
                Spacer(modifier = Modifier.height(subSpacing))
            }
            Text(
                text = subMessage,
                color = subMessageColor,
                fontSize = subMessageSize
            )
        }
    }
}

// wenban_kong 空态封装（调用方只传文案与偏移）
@Composable
fun WenbanEmptyState(
    modifier: Modifier = Modifier,
    message: String = "",
    subMessage: String? = null,
    offsetY: Dp = (-90).dp,
    subSpacing: Dp = 0.dp,
    // Other callers' names: title/text for message, subtitle for subMessage, and
    // containerTopPadding/topPadding for the vertical offset; imageTitleGap is the image-text gap.
    title: String = message,
    text: String = title,
    subtitle: String? = subMessage,
    containerTopPadding: Dp = offsetY,
    topPadding: Dp = containerTopPadding,
    imageTitleGap: Dp = 0.dp,
) {
    // Aliases resolve here. text beats title, which beats message. subtitle beats subMessage.
    // topPadding beats containerTopPadding, which beats offsetY. The resolved vertical value is
    // passed on as EmptyState's offset, not applied as padding.
    val message = text
    val subMessage = subtitle
    val offsetY = topPadding
    // Both imageTitleGap and subSpacing default to 0dp, so by default no spacers are added and the
    // lines stack tightly under the image. The icon argument is never reached because imageRes is
    // always set.
    EmptyState(
        modifier = modifier,
        message = message,
        imageRes = R.drawable.wenban_kong,
        imageSize = 200.dp,
        messageColor = Color(0xFF1A1A1A),
        messageSize = 20.sp,
        messageWeight = FontWeight.Bold,
        imageSpacing = imageTitleGap,
        messageOffsetY = 0.dp,
        offsetY = offsetY,
        subMessage = subMessage,
        subSpacing = subSpacing
    )
}

@Composable
fun CommentEmptyState(
    modifier: Modifier = Modifier,
    message: String = "暂无评论",
    imageSize: Dp = 140.dp,
    highlighted: Boolean = false,
    onAction: (() -> Unit)? = null
) {
    // Fills width only, not height, so the block takes just the vertical space its content needs.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.wenban_kong),
            contentDescription = null,
            modifier = Modifier.width(imageSize),
            contentScale = ContentScale.FillWidth
        )
        // highlighted switches the message from light gray 14sp to dark bold 16sp.
        Text(
            text = message,
            color = if (highlighted) Color(0xFF1A1A1A) else Color(0xFF999999),
            fontSize = if (highlighted) 16.sp else 14.sp,
            fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Normal
        )
        // The button needs both highlighted and a callback. If highlighted is true but onAction is
        // null, only the styled text appears.
        if (highlighted && onAction != null) {
            Spacer(modifier = Modifier.height(16.dp))
            OutlinedButton(
                onClick = onAction,
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = Color(0xFFFF7E22)
                ),
                border = BorderStroke(1.dp, Color(0xFFFF7E22)),
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 6.dp)
            ) {
                Text(text = "+ 写评论", fontSize = 14.sp)
            }
        }
    }
}

@Composable
fun NetworkErrorState(
    modifier: Modifier = Modifier,
    message: String = "网络出错",
    detail: String = "暂无网络，请重试",
    imageSize: Dp = 200.dp,
    offsetY: Dp = 0.dp,
    onRetry: () -> Unit = {},
    // Other callers' name for onRetry.
    onRefresh: () -> Unit = onRetry,
) {
    // onRefresh defaults to onRetry, so onRefresh wins when both are given. With neither passed,
    // the click handler is the empty default and tapping does nothing.
    val onRetry = onRefresh
    // The whole column is the tap target for retrying. It has no size modifier of its own, so the
    // caller's modifier decides how large it is.
    Column(
        modifier = modifier
            .clickable(onClick = onRetry)
            .offset(y = offsetY),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.wenban_kong),
            contentDescription = null,
            modifier = Modifier.width(imageSize),
            contentScale = ContentScale.FillWidth
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = message,
            color = Color(0xFF1A1A1A),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        // The title is always shown, but a blank detail drops both its spacer and its text.
        if (detail.isNotBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = detail,
                color = Color(0xFF999999),
                fontSize = 14.sp
            )
        }
    }
}
