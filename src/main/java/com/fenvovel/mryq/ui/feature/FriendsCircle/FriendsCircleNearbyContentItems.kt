/*
 * Draws two kinds of rows for a nearby feed: a group row with a square icon and three text lines,
 * and an activity row with the organizer's avatar, schedule, a location and sign-up line, and up
 * to three thumbnails. Both rows are white Surfaces without a ripple. A click launches a coroutine
 * that asks resolveNearbyClickActionWithParticipation for an action, using a row-owned
 * ActivityRemoteRepository. Any non-null result goes to handleNearbyContentClickAction. The rows
 * differ in the click target they pass, in when clicking is enabled, and in whether a join-sheet
 * callback is forwarded.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.fenvovel.mryq.api.content.NearbyContentItem
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.ui.components.DefaultImagePlaceholders
import kotlinx.coroutines.launch

/**
 * Sets both the icon box and the height of the text column beside it, so the three text lines
 * spread over exactly the icon's height.
 */
private val NearbyGroupIconSize = 58.dp
/**
 * Also feeds NearbyActivityTextStartPadding, so changing it shifts the thumbnail row as well.
 */
private val NearbyActivityAvatarSize = 44.dp
private val NearbyActivityVerifiedBadgeSize = 14.dp
/**
 * Thumbnails are square, so three of them with two 8dp gaps take 3*72 + 2*8 = 232dp.
 */
private val NearbyActivityThumbSize = 72.dp

// Aligns the thumbnail row with the text column next to the avatar.
private val NearbyActivityTextStartPadding = NearbyActivityAvatarSize + 12.dp

/**
 * The row is clickable when either groupId or activityId is non-blank, so an item with only an
 * activity id still responds. onShowJoinSheet defaults to an empty lambda, which is what
 * handleNearbyContentClickAction receives when a caller leaves it out.
 */
@Composable
fun FriendsCircleNearbyGroupItem(
    item: NearbyContentItem,
    onNavigate: (String) -> Unit,
    onShowJoinSheet: (NearbyContentItem) -> Unit = {},
) {
    // The scope is tied to this composition, so a click coroutine still running when the row
    // leaves the screen is cancelled with it.
    val scope = rememberCoroutineScope()
    // remember keeps one repository per row across recompositions; without it, every recomposition
    // would build a new instance.
    val repository = remember { ActivityRemoteRepository() }
    val groupName = item.displayGroupName
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = !item.groupId.isNullOrBlank() || !item.activityId.isNullOrBlank(),
                onClick = {
                    scope.launch {
                        // Runs inside launch because resolution is done from a coroutine; the
                        // click handler itself returns at once.
                        val action = resolveNearbyClickActionWithParticipation(
                            item = item,
                            target = NearbyContentClickTarget.GROUP_ITEM,
                            activityRemoteRepository = repository,
                        )
                        // A null action means the click does nothing.
                        if (action != null) {
                            handleNearbyContentClickAction(
                                action = action,
                                onNavigate = onNavigate,
                                onShowJoinSheet = onShowJoinSheet,
                            )
                        }
                    }
                },
            ),
        color = Color.White,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(NearbyGroupIconSize)
                    .clip(RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Trimming first sends a whitespace-only URL to the local drawable branch instead
                // of to AsyncImage.
                val avatar = item.avatar?.trim()
                if (!avatar.isNullOrBlank()) {
                    // The same drawable serves as placeholder and error image, so loading and
                    // failed loads look the same as a missing avatar.
                    AsyncImage(
                        model = avatar,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        placeholder = painterResource(R.drawable.qltx),
                        error = painterResource(R.drawable.qltx),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Image(
                        painter = painterResource(R.drawable.qltx),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) takes the width left after the 58dp icon and 12dp spacer. With the height
            // pinned to the icon and SpaceBetween, the name sits at the top, the join hint at the
            // bottom and the member label between them.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(NearbyGroupIconSize),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = groupName,
                    color = Color(0xFF333333),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = item.groupMemberLabel,
                    color = Color(0xFF999999),
                    fontSize = 12.sp,
                    lineHeight = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = item.groupJoinHint,
                    color = Color(0xFF999999),
                    fontSize = 12.sp,
                    lineHeight = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Clicking is enabled only when the trimmed activityId is non-blank, which is stricter than the
 * group row. This row has no join-sheet callback, so it passes an empty lambda.
 */
@Composable
fun FriendsCircleNearbyActivityItem(
    item: NearbyContentItem,
    onNavigate: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val repository = remember { ActivityRemoteRepository() }
    // A null id becomes an empty string, which disables the click below.
    val activityId = item.activityId?.trim().orEmpty()
    val displayTitle = item.displayTitle
    // Blank values become null here so listOfNotNull drops them.
    val location = item.locationName?.trim()?.takeIf { it.isNotBlank() }
    val address = item.locationAddress?.trim()?.takeIf { it.isNotBlank() }
    // For example, location "Park" with a null address gives "Park", and both present give "Park ·
    // 1 Road". If both are blank the result is an empty string, and the location text is skipped.
    val locationLine = listOfNotNull(location, address).joinToString(" · ")
    // Null, zero or negative counts give null, so no label appears; a count of 5 gives "5人已报名".
    val participantLabel = item.currentParticipants?.takeIf { it > 0 }?.let { "${it}人已报名" }
    // Caps the thumbnails at three; a shorter list is shown as is, and an empty one hides the
    // thumbnail row.
    val imageUrls = item.activityImageUrls.take(3)

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = activityId.isNotBlank(),
                onClick = {
                    scope.launch {
                        val action = resolveNearbyClickActionWithParticipation(
                            item = item,
                            target = NearbyContentClickTarget.ACTIVITY_ITEM,
                            activityRemoteRepository = repository,
                        )
                        if (action != null) {
                            handleNearbyContentClickAction(action, onNavigate, onShowJoinSheet = {})
                        }
                    }
                },
            ),
        color = Color.White,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier.size(NearbyActivityAvatarSize),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // A null or blank organizer avatar falls back to
                    // DefaultImagePlaceholders.avatar as the model itself, so the circle is never
                    // empty.
                    AsyncImage(
                        model = item.organizerAvatar?.takeIf { it.isNotBlank() }
                            ?: DefaultImagePlaceholders.avatar,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape),
                        placeholder = painterResource(DefaultImagePlaceholders.avatar),
                        error = painterResource(DefaultImagePlaceholders.avatar),
                        contentScale = ContentScale.Crop,
                    )
                    // BottomEnd alignment plus a 2dp offset pushes the badge slightly past the
                    // avatar's corner. Only the image is clipped to the circle, not the Box, so
                    // the badge is not cut.
                    if (item.showOrganizerVerifiedBadge) {
                        Image(
                            painter = painterResource(R.drawable.ic_nearby_verified_badge),
                            contentDescription = "已认证",
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .offset(x = 2.dp, y = 2.dp)
                                .size(NearbyActivityVerifiedBadgeSize),
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The title is wrapped in 《》 and may use two lines before it is ellipsized.
                    Text(
                        text = "发布了活动 《$displayTitle》",
                        color = Color(0xFF333333),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 20.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    Spacer(Modifier.height(4.dp))
                    // Always shown, even when both times are missing; what it reads then depends
                    // on formatActivitySchedule.
                    Text(
                        text = formatActivitySchedule(item.startTime, item.endTime),
                        color = Color(0xFF666666),
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // When there is neither a location nor a participant label, both the 4dp
                    // spacer and the row are left out, so no empty gap remains.
                    if (locationLine.isNotBlank() || !participantLabel.isNullOrBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (locationLine.isNotBlank()) {
                                Text(
                                    text = locationLine,
                                    modifier = Modifier.weight(1f),
                                    color = Color(0xFF999999),
                                    fontSize = 12.sp,
                                    lineHeight = 16.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            } else {
                                // The weighted spacer still fills the width, which pushes the
                                // participant label to the end when there is no location.
                                Spacer(Modifier.weight(1f))
                            }
                            if (!participantLabel.isNullOrBlank()) {
                                // The 8dp gap is added only when a location text sits before the
                                // label.
                                if (locationLine.isNotBlank()) {
                                    Spacer(Modifier.width(8.dp))
                                }
                                // This text has no weight and no ellipsis, so it keeps its full
                                // width and the weighted location text shrinks instead.
                                Text(
                                    text = participantLabel,
                                    color = friendsCircleAccent,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
            // The 10dp spacer sits inside this check, so rows without images end right after the
            // text block.
            if (imageUrls.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                // The start padding of 44 + 12 = 56dp lines the thumbnails up with the text column
                // rather than with the avatar.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = NearbyActivityTextStartPadding),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each thumbnail uses the cover placeholder while loading and on error, and
                    // crops to fill its rounded square.
                    imageUrls.forEach { url ->
                        AsyncImage(
                            model = url,
                            contentDescription = null,
                            modifier = Modifier
                                .size(NearbyActivityThumbSize)
                                .clip(RoundedCornerShape(8.dp)),
                            placeholder = painterResource(DefaultImagePlaceholders.cover),
                            error = painterResource(DefaultImagePlaceholders.cover),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
        }
    }
}
