/*
 * Draws the join sheet body as a `ColumnScope` extension, stacking a close icon, the group header,
 * role-dependent explanation text, a fixed feature list and two action buttons in one vertical
 * column. Display data comes in through `item`, `groupName` and the flags, and every tap leaves
 * through the callback parameters. The only state kept here is the remembered interaction sources.
 * The primary button dispatches on the subtype of `primaryAction`, and the secondary button always
 * works from the separate `activityId` parameter.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.content.NearbyContentItem

// Body of the bottom sheet that explains the activity group chat and offers the primary/secondary actions.
@Composable
internal fun ColumnScope.FriendsCircleNearbyGroupJoinSheetContent(
    item: NearbyContentItem,
    groupName: String,
    canEnterGroup: Boolean,
    isOrganizer: Boolean,
    primaryAction: NearbyGroupPrimaryAction,
    actionButtonShape: RoundedCornerShape,
    onDismiss: () -> Unit,
    onEnterGroupChat: (String, String) -> Unit,
    onRegisterActivity: (String) -> Unit,
    onLearnActivity: (String) -> Unit,
    activityId: String
) {
    // `navigationBarsPadding` comes before `padding`, so the content first clears the system
    // navigation bar and then gets its own 20 dp horizontal and 16 dp vertical inset on top of
    // that.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // A full-width box lets `Alignment.TopEnd` pin the close icon to the right edge, not to
        // the start of the column.
        Box(modifier = Modifier.fillMaxWidth()) {
            // With `indication = null` the icon shows no ripple when tapped, and the remembered
            // interaction source survives recomposition; a tap only calls `onDismiss`.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "关闭",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(22.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDismiss
                    ),
                tint = Color(0xFF999999)
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(58.dp)
                    .clip(RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                // A null avatar becomes "" and the value is trimmed, so one `isNotBlank` check
                // covers null, empty and whitespace-only values; for example "  " trims to "" and
                // falls through to the local image.
                val avatar = item.avatar?.trim() ?: ""
                if (avatar.isNotBlank()) {
                    // `placeholder` and `error` use the same drawable as the else branch, so a
                    // loading or failed URL looks the same as a missing avatar.
                    AsyncImage(
                        model = avatar,
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        placeholder = painterResource(R.drawable.qltx),
                        error = painterResource(R.drawable.qltx),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Image(
                        painter = painterResource(R.drawable.qltx),
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }
            Spacer(modifier = Modifier.width(12.dp))
            // `weight(1f)` gives this column whatever width is left after the 58 dp avatar and the
            // 12 dp spacer, so a long group name is ellipsized on one line and does not push the
            // row wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = groupName,
                    color = Color(0xFF333333),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(4.dp))
                // The member label sets no `maxLines`, so unlike the group name above it can wrap
                // onto more lines.
                Text(
                    text = item.groupMemberLabel,
                    color = Color(0xFF999999),
                    fontSize = 13.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(20.dp))
        // Only `isOrganizer` chooses this heading and the paragraph below it; `canEnterGroup` has
        // no effect on them.
        Text(
            text = if (isOrganizer) "您是活动发起人" else "报名成功后可加入群聊",
            color = Color(0xFF333333),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = if (isOrganizer) {
                "您发布的活动可直接查看详情并进入群聊，无需报名。"
            } else {
                "群聊用于活动前沟通、活动提醒、现场集合和活动照片分享。报名成功后，系统会自动开放群聊入口。"
            },
            color = Color(0xFF666666),
            fontSize = 14.sp,
            lineHeight = 22.sp
        )
        // The highlighted tip box is added only for non-organizers, so organizers get a shorter
        // sheet without this 12 dp gap and box.
        if (!isOrganizer) {
            Spacer(modifier = Modifier.height(12.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFFFF3EB))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "报名前可先确认活动时间、地点和费用信息。",
                    color = Color(0xFFFD6D03),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(18.dp))
        Text(
            text = "群聊可以做什么",
            color = Color(0xFF333333),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(12.dp))
        // These four feature rows are the same for every input; each call passes a drawable id and
        // a label to `NearbyGroupFeatureRow`.
        NearbyGroupFeatureRow(R.drawable.q_t, "查看活动提醒")
        Spacer(modifier = Modifier.height(10.dp))
        NearbyGroupFeatureRow(R.drawable.ren, "和同伴提前认识")
        Spacer(modifier = Modifier.height(10.dp))
        NearbyGroupFeatureRow(R.drawable.qiz, "接收集合地点变更")
        Spacer(modifier = Modifier.height(10.dp))
        NearbyGroupFeatureRow(R.drawable.q_l, "查看活动照片")

        Spacer(modifier = Modifier.height(24.dp))
        // The same `enabled` flag sets both the fill colour and whether the click handler runs. A
        // disabled action shows grey and ignores taps, whatever its subtype.
        val primaryButtonEnabled = primaryAction.enabled
        val primaryButtonColor = if (primaryButtonEnabled) friendsCircleAccent else Color(0xFFCCCCCC)
        // `clip` comes before `background`, so the fill follows `actionButtonShape` and not the
        // plain rectangle.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(actionButtonShape)
                .background(primaryButtonColor)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = primaryButtonEnabled,
                    onClick = {
                        when (primaryAction) {
                            is NearbyGroupPrimaryAction.EnterGroup -> onEnterGroupChat(primaryAction.groupId, primaryAction.groupName)
                            is NearbyGroupPrimaryAction.Register -> onRegisterActivity(primaryAction.activityId)
                            is NearbyGroupPrimaryAction.ViewActivity -> onLearnActivity(primaryAction.activityId)
                            // `Loading` and `Registered` are matched as objects and call no
                            // callback, so a tap on them does nothing even if their `enabled` is
                            // true.
                            NearbyGroupPrimaryAction.Loading -> Unit
                            NearbyGroupPrimaryAction.Registered -> Unit
                        }
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // The label is read from the same `primaryAction` the click handler dispatches on, so
            // the button text and its behaviour come from one value.
            Text(
                text = primaryAction.label,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The secondary button is only outlined, with the border drawn in the same shape it is
        // clipped to. It is enabled only while `activityId` is not blank.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(actionButtonShape)
                .border(
                    width = 1.dp,
                    color = friendsCircleAccent,
                    shape = actionButtonShape
                )
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = activityId.isNotBlank(),
                    onClick = {
                        if (activityId.isNotBlank()) {
                            // This button uses the `activityId` parameter, not the id inside
                            // `primaryAction`, so it can open the activity even when the primary
                            // action is `EnterGroup` and holds only group data.
                            onLearnActivity(activityId)
                        }
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // Only an organizer who cannot enter the group sees the "view details" wording; for
            // example `isOrganizer=true, canEnterGroup=true` or `isOrganizer=false` both show the
            // "learn first" wording. Either wording calls the same `onLearnActivity`.
            Text(
                text = if (isOrganizer && !canEnterGroup) "查看活动详情" else "先了解活动",
                color = friendsCircleAccent,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // A trailing 8 dp spacer leaves a little room under the outlined button, inside the
        // navigation-bar padding.
        Spacer(modifier = Modifier.height(8.dp))
    }
}
