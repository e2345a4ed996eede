/*
 * Draws the profile statistics row: counters for fans, follows and messages, each calling
 * onNavigate with its own route, then a "我的空间" pill pushed to the right edge. The counts come in
 * as MutableState, so reading .value during composition redraws the row whenever the caller
 * changes a count.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.utils.CustomToast

/**
 * 统计行：粉丝、关注、我的消息，以及右侧"我的空间"入口
 */
@Composable
internal fun LazyItemScope.NewProfile3StatsRow(
    onNavigate: (String) -> Unit,
    mySpaceRoute: String?,
    context: Context,
    fansCount: MutableState<String>,
    followCount: MutableState<String>,
    msgCount: MutableState<String>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 32.dp, top = 20.dp, bottom = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fans and follows build their routes with the same Routes.myFansAndFollows builder, and
        // only the integer differs (0 here, 1 for follows).
        StatItem3(fansCount.value, "粉丝") {
            onNavigate(Routes.myFansAndFollows(0))
        }

        Spacer(modifier = Modifier.width(28.dp))

        StatItem3(followCount.value, "关注") {
            onNavigate(Routes.myFansAndFollows(1))
        }

        Spacer(modifier = Modifier.width(28.dp))

        // The messages counter uses the badge variant of the stat item and goes to a different
        // route builder, friendsCircle, with argument 2.
        StatItem3WithBadge(msgCount.value, "我的消息") {
            onNavigate(Routes.friendsCircle(2))
        }

        // The weighted spacer takes up all width left after the three counters, so the pill sits
        // against the end of the row. The row has no end padding, which is why only the pill's
        // left corners are rounded.
        Spacer(modifier = Modifier.weight(1f))

        // 右侧贴边的"我的空间"按钮，路由为空时禁用点击
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(topStart = 20.dp, bottomStart = 20.dp))
                .background(Color.White)
                .clickable(enabled = mySpaceRoute != null) {
                    // Inside the null check the compiler smart-casts the captured mySpaceRoute to
                    // a non-null String, so it can be passed straight to onNavigate.
                    if (mySpaceRoute != null) {
                        onNavigate(mySpaceRoute)
                    } else {
                        CustomToast.info(context, "用户不存在")
                    }
                }
                .padding(start = 12.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The description is null because the text next to the icon already labels the
                // pill, and the tint uses the same orange as the text.
                Icon(
                    painter = painterResource(R.drawable.wdzy),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFFFF7A45)
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = "我的空间",
                    color = Color(0xFFFF7A45),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
