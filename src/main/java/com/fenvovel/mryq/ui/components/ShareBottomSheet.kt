/*
 * Renders a share sheet: a Material3 modal bottom sheet with an optional row of recent contacts
 * above a horizontally scrolling row of share channels, drawn by the two internal item composables
 * below. ShareBottomSheet first folds its many alias parameters into one callback or label per
 * slot. A LaunchedEffect then fills the contact list, either from the caller's recentContacts or
 * from the first page of friends fetched through FriendRemoteRepository. That list lives in
 * remembered state, so it survives recomposition and redraws the sheet when a fetch finishes. Most
 * channel taps run the caller's callback and then onDismissRequest; the card, poster and group
 * entries pass the callback through unchanged.
 */
package com.fenvovel.mryq.ui.components

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.friend.FriendListResponse
import com.fenvovel.mryq.data.repository.FriendRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.friend.AddFriendsActivity

/**
 * Parameters after copyLabel are aliases resolved through their defaults, each chain ending in the
 * value the body uses. A caller passing only onWeChatClick reaches onShareWechat via onWechatClick
 * and onWechatFriend. If a caller passes both onShareToWechatFriend and onWechatFriend, the latter
 * wins because it sits later in the chain. Labels work the same way: momentsLabel falls back to
 * desc, then to wechatMomentsLabel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareBottomSheet(
    showSheet: Boolean = false,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    onDismissRequest: () -> Unit = {},
    onShareToWechatFriend: () -> Unit = {},
    onShareToWechatMoments: () -> Unit = {},
    onShareToOther: (() -> Unit)? = null,
    onCopyLink: (() -> Unit)? = null,
    onShareToContact: ((ShareContactItem) -> Unit)? = null,
    recentContacts: List<ShareContactItem>? = null,
    wechatFriendLabel: String = "分享到微信",
    wechatMomentsLabel: String = "分享到朋友圈",
    copyLabel: String = "复制链接",
    // Other callers' names for the parameters above; each defaults to the one it stands for.
    visible: Boolean = showSheet,
    onDismiss: () -> Unit = onDismissRequest,
    onWeChatClick: () -> Unit = onShareToWechatFriend,
    onWechatClick: () -> Unit = onWeChatClick,
    onWechatFriend: () -> Unit = onWechatClick,
    onShareWechat: () -> Unit = onWechatFriend,
    onMomentClick: () -> Unit = onShareToWechatMoments,
    onMomentsClick: () -> Unit = onMomentClick,
    onMoments: () -> Unit = onMomentsClick,
    onCopyClick: (() -> Unit)? = onCopyLink,
    title: String = wechatFriendLabel,
    desc: String = wechatMomentsLabel,
    momentsLabel: String = desc,
    // Extra channels, shown only when given: share card, share poster, share to a group chat.
    onCard: (() -> Unit)? = null,
    onShareCard: (() -> Unit)? = onCard,
    onSharePoster: (() -> Unit)? = null,
    onGroupShareClick: (() -> Unit)? = null,
) {
    // These locals shadow the parameters of the same name, so the body below reads exactly one
    // resolved value per slot and never the raw originals.
    val showSheet = visible
    val onDismissRequest = onDismiss
    val onShareToWechatFriend = onShareWechat
    val onShareToWechatMoments = onMoments
    val onCopyLink = onCopyClick
    val wechatFriendLabel = title
    val wechatMomentsLabel = momentsLabel
    val context = LocalContext.current
    // Remembered so a single repository instance is kept while this call stays in the composition
    // instead of being rebuilt on each recomposition.
    val friendRepository = remember { FriendRemoteRepository() }
    // Starts empty, so the contact row stays hidden until the effect fills it. The list is not
    // cleared when the sheet hides, so a reopened sheet can show the previous contacts until a new
    // fetch result replaces them.
    var contacts by remember { mutableStateOf<List<ShareContactItem>>(emptyList()) }

    // Restarts whenever visibility or the supplied list changes, cancelling any coroutine still
    // running. Closing the sheet therefore cancels an in-flight friend request.
    LaunchedEffect(showSheet, recentContacts) {
        if (!showSheet) return@LaunchedEffect
        // A caller-supplied list, even an empty one, replaces the network lookup entirely.
        if (recentContacts != null) {
            contacts = recentContacts
            return@LaunchedEffect
        }
        // Only page 1 with 12 friends is requested. On an error the row is cleared rather than
        // keeping an older list.
        when (val result = friendRepository.getFriends(page = 1, pageSize = 12)) {
            is NetworkResult.Success<FriendListResponse> ->
                contacts = result.data.list.orEmpty().mapNotNull { friend ->
                    // Prefer the friend's user id, falling back to the record id
                    val userId = friend.friend_user_id?.takeIf { it.isNotBlank() }
                        ?: friend.id?.takeIf { it.isNotBlank() }
                        ?: return@mapNotNull null
                    // Worked example: with friend_user_id "" and id "42", the contact id becomes
                    // "42". A friend whose ids are both blank or null is dropped from the row, and
                    // a blank or null nickname falls back to the fixed default name.
                    ShareContactItem(
                        id = userId,
                        name = friend.nickname.orEmpty().ifBlank { "趣友" },
                        avatarUrl = friend.avatar
                    )
                }
            is NetworkResult.Error -> contacts = emptyList()
        }
    }

    // The effect above is declared before this return, so it still sees showSheet change while the
    // sheet is hidden.
    if (!showSheet) return

    // dragHandle = null removes the handle. With the default state built with
    // skipPartiallyExpanded = true, the sheet opens fully expanded.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        containerColor = Color.White,
        dragHandle = null
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "发送给",
                color = Color(0xFF9BA3AF),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(14.dp))

            // The contact row needs both a non-empty list and a handler. Without onShareToContact,
            // fetched contacts are never shown.
            if (contacts.isNotEmpty() && onShareToContact != null) {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(contacts) { contact ->
                        ShareContactChip(contact) {
                            // Each chip sends to its own contact first and only then asks the
                            // caller to close the sheet.
                            onShareToContact(contact)
                            onDismissRequest()
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
            }

            // The heading depends on which optional callbacks exist. For example, with
            // onShareToOther null and onCopyLink set, the second label is used. With neither set,
            // it repeats the heading shown above the contacts.
            Text(
                text = when {
                    onShareToOther != null -> "分享到"
                    onCopyLink != null -> "分享"
                    else -> "发送给"
                },
                color = Color(0xFF9BA3AF),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(14.dp))

            // Scrolls because the channel count varies from two to seven. Seven items at 88dp
            // each, plus six 20dp gaps and 40dp of padding, need 776dp, which is wider than many
            // phone screens.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A generic share target replaces both WeChat entries rather than being added
                // beside them.
                if (onShareToOther != null) {
                    ShareChannelItem(
                        iconRes = R.mipmap.right_share,
                        label = "其他应用",
                        iconSize = 32.dp,
                        backgroundColor = Color.Transparent,
                        onClick = {
                            onShareToOther()
                            onDismissRequest()
                        }
                    )
                } else {
                    ShareChannelItem(
                        iconRes = R.mipmap.wechat_friend,
                        label = wechatFriendLabel,
                        iconSize = 32.dp,
                        backgroundColor = Color(0xFFEFF7FF),
                        onClick = {
                            onShareToWechatFriend()
                            onDismissRequest()
                        }
                    )
                    ShareChannelItem(
                        iconRes = R.mipmap.wechat_timeline,
                        label = wechatMomentsLabel,
                        iconSize = 32.dp,
                        backgroundColor = Color(0xFFEFF7FF),
                        onClick = {
                            onShareToWechatMoments()
                            onDismissRequest()
                        }
                    )
                }
                // Like the WeChat entries, copying runs the caller's action and then dismisses the
                // sheet.
                if (onCopyLink != null) {
                    ShareChannelItem(
                        iconRes = R.mipmap.share_link,
                        label = copyLabel,
                        onClick = {
                            onCopyLink()
                            onDismissRequest()
                        }
                    )
                }
                // Card, poster and group entries pass the caller's callback unchanged, so the
                // sheet stays open after a tap unless that callback dismisses it.
                if (onShareCard != null) {
                    ShareChannelItem(
                        iconRes = R.drawable.fenxiang,
                        label = "分享卡片",
                        onClick = onShareCard
                    )
                }
                if (onSharePoster != null) {
                    ShareChannelItem(
                        iconRes = R.drawable.save_hb,
                        label = "生成海报",
                        onClick = onSharePoster
                    )
                }
                if (onGroupShareClick != null) {
                    ShareChannelItem(
                        iconRes = R.drawable.hb_q,
                        label = "分享到群聊",
                        onClick = onGroupShareClick
                    )
                }
                // Always shown, whatever callbacks were supplied. It launches AddFriendsActivity
                // from the composition's context and then closes the sheet.
                ShareChannelItem(
                    iconRes = R.mipmap.wechat_add_friend,
                    label = "加朋友",
                    onClick = {
                        context.startActivity(
                            Intent(context, AddFriendsActivity::class.java)
                        )
                        onDismissRequest()
                    }
                )
            }
        }
    }
}

/**
 * Shows one contact as a 56dp-wide tappable column with a circular 52dp avatar and a single-line
 * name that ellipsizes when too long. The click has no press indication.
 */
@Composable
internal fun ShareContactChip(contact: ShareContactItem, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(56.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null or blank avatar URL loads the default avatar directly. The same resource also
        // covers the loading state and failed loads, so the circle is never empty.
        AsyncImage(
            model = contact.avatarUrl?.takeIf { it.isNotBlank() } ?: DefaultImagePlaceholders.avatar,
            contentDescription = contact.name,
            modifier = Modifier
                .size(52.dp)
                .clip(CircleShape),
            placeholder = painterResource(DefaultImagePlaceholders.avatar),
            error = painterResource(DefaultImagePlaceholders.avatar),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = contact.name,
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF333333),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Draws one channel as an 88dp-wide column: a 56dp circle filled with backgroundColor that holds
 * the icon, then a one-line label that ellipsizes when too long. If neither iconRes nor iconVector
 * is given, the circle is left empty but stays tappable.
 */
@Composable
internal fun ShareChannelItem(
    label: String,
    onClick: () -> Unit,
    iconRes: Int? = null,
    iconVector: ImageVector? = null,
    iconTint: Color = Color.Unspecified,
    iconSize: Dp = 36.dp,
    backgroundColor: Color = Color(0xFFF5F5F5)
) {
    // indication = null removes the press ripple. The interaction source is remembered per item so
    // it persists across recompositions.
    Column(
        modifier = Modifier
            .width(88.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(backgroundColor),
            contentAlignment = Alignment.Center
        ) {
            // A drawable resource takes precedence over a vector icon
            if (iconRes != null) {
                // iconSize only affects drawable resources, and ContentScale.Fit keeps the image's
                // aspect ratio inside that square.
                Image(
                    painter = painterResource(iconRes),
                    contentDescription = label,
                    modifier = Modifier.size(iconSize),
                    contentScale = ContentScale.Fit
                )
            } else if (iconVector != null) {
                // Vector icons always render at 28dp whatever iconSize says. The default
                // Color.Unspecified tint draws the vector in its own colors.
                Icon(
                    imageVector = iconVector,
                    contentDescription = label,
                    modifier = Modifier.size(28.dp),
                    tint = iconTint
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF666666),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
