/*
 * Renders one user row: a circular avatar with optional overlays, a bold name followed by up to
 * two badge images, a grey info line beneath, and a greet button pushed to the far end. The
 * component holds no state of its own. Follow status and clicks travel only through parameters and
 * callbacks, so the caller must pass a new isFollowed value after onFollowClick for the badge text
 * to change.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R

/**
 * Each optional part appears only when its parameter is set: the follow badge needs
 * showFollowButton, the two icons need non-null ids, and the overlay needs trailingContent. Every
 * id is handed to painterResource, so each one must name a drawable that it can load.
 */
@Composable
fun UserInfoHeaderBar(
    avatarResId: Int,
    name: String,
    infoText: String,
    extra:Float,
    onGreetClick: () -> Unit = {},
    leadingIconResId: Int? = null,
    trailingIconResId: Int? = null,
    greetIconResId: Int = R.drawable.hi,
    modifier: Modifier = Modifier,
    trailingContent: @Composable (() -> Unit)? = null,
    showFollowButton: Boolean = false,
    isFollowed: Boolean = false,
    onFollowClick: () -> Unit = {},
    avatarSize: Dp = 40.dp
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This Box sizes itself to its largest child, which is normally the avatar, so the
        // overlays are placed inside the avatar's bounds. With the default 40dp avatar, the 32dp
        // badge leaves 4dp on each side. An avatarSize below 32dp makes the Box widen to the badge
        // instead.
        Box(
            contentAlignment = Alignment.TopStart
        ){
            Image(
                painter = painterResource(id = avatarResId),
                contentDescription = null,
                modifier = Modifier
                    .size(avatarSize)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )

            if (showFollowButton) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .height(16.dp)
                        .width(32.dp)
                        .background(Color(0xFFFD6D03), shape = RoundedCornerShape(6.dp))
                        .clickable { onFollowClick() },
                    contentAlignment = Alignment.Center
                ) {
                    // Turning off font padding keeps the 10sp label centred within the 16dp-high
                    // badge.
                    Text(
                        text = if (isFollowed) "已关注" else "关注",
                        color = Color.White,
                        fontSize = 10.sp,
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                    )
                }
            }
            // 有自定义内容时，叠放在头像左下角
            if (trailingContent != null) {
                // This content is drawn after the follow badge, so when both are shown it sits on
                // top of the badge at the bottom-left corner.
                Box(
                    modifier = Modifier.align(Alignment.BottomStart)
                ) {
                    trailingContent()
                }
            }
        }


        Spacer(modifier = Modifier.width(10.dp))

        // 昵称和信息文本
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = name,
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )

                // leadingIconResId 区域
                leadingIconResId?.let {
                    // The 4dp gap is added only together with its icon, so a null id leaves no
                    // stray space after the name.
                    Spacer(modifier = Modifier.width(4.dp))
                    Image(
                        painter = painterResource(id = it),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                }

                // trailingIconResId 区域
                trailingIconResId?.let {
                    Spacer(modifier = Modifier.width(4.dp))
                    // The fixed 34×15dp box scales the image to fit while keeping its aspect
                    // ratio, because Image uses ContentScale.Fit by default.
                    Image(
                        painter = painterResource(id = it),
                        contentDescription = null,
                        modifier = Modifier.width(34.dp)
                            .height(15.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = infoText,
                color = Color(0xFF9DB2CE),
                fontSize = 12.sp
            )
        }

        // The weight takes all leftover width in the row. This pushes the greet column to the far
        // end whatever the length of the name.
        Spacer(modifier = Modifier.weight(1f))

        // 打招呼按钮
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            // Zero vertical padding lets the 18dp icon and the 12sp text fit inside the 28dp
            // height.
            Button(
                onClick = onGreetClick,
                modifier = Modifier.height(28.dp),
                shape = RoundedCornerShape(5.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFFECE8)
                ),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                Image(
                    painter = painterResource(id = greetIconResId),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(5.dp))
                Text(
                    text = "打招呼",
                    color = Color(0xFFFD6D03),
                    fontSize = 12.sp
                )
            }
            // The row centres this column vertically. The column is 32dp tall (the 28dp button
            // plus this 4dp gap), so the button sits 2dp above the row's vertical centre.
            Spacer(modifier = Modifier.height(4.dp))
        }
    }
}
