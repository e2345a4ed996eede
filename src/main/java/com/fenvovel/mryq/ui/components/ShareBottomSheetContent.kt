/*
 * Builds the body of a share bottom sheet: a header with a close button, an optional row of
 * contact tiles, then a row of platform tiles. Taps on contact, WeChat, Moments and copy-link
 * tiles run their share callback first and then onDismissRequest. The group-chat tile only calls
 * onShareToGroupChat, so that caller must close the sheet itself. Contacts come from a
 * MutableState, so assigning a new list to it recomposes the sheet and shows, hides or refreshes
 * the contact row.
 */
package com.fenvovel.mryq.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R

/**
 * Whether onCopyLink is null picks the third platform tile, copy link or group chat. Context is
 * read only to look up the group-chat string, and copyLinkLabel is used only when onCopyLink is
 * non-null.
 */
@Composable
internal fun ColumnScope.ShareBottomSheetContent(
    onShareToContact: (ShareContactItem) -> Unit,
    onDismissRequest: () -> Unit,
    context: Context,
    wechatFriendLabel: String,
    onShareToWechatFriend: () -> Unit,
    wechatMomentsLabel: String,
    onShareToWechatMoments: () -> Unit,
    onCopyLink: (() -> Unit)?,
    copyLinkLabel: String,
    onShareToGroupChat: () -> Unit,
    contacts: MutableState<List<ShareContactItem>>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 28.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "分享给",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF1A1A1A.toInt()),
            )
            // The close button remembers its MutableInteractionSource so the same instance
            // survives recompositions. With indication set to null, a tap shows no ripple and only
            // calls onDismissRequest.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFF2F2F2.toInt()))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDismissRequest,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "关闭",
                    tint = Color(0xFF999999.toInt()),
                    modifier = Modifier.size(16.dp),
                )
            }
        }
        // A hairline separator splits the header from the share targets below it.
        HorizontalDivider(
            color = Color(0xFFF0F0F0.toInt()),
            thickness = 0.5.dp,
        )
        // With no contacts, only a 20dp spacer is drawn, so the platform row still sits 20dp below
        // the divider. With contacts, the gap is 20dp, then the contact row, then 24dp.
        if (contacts.value.isNotEmpty()) {
            Spacer(Modifier.height(20.dp))
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // The state is read once here, so every item in this pass comes from the same list
                // instance.
                val list = contacts.value
                // Keying by id lets each tile's state follow its contact when the list reorders.
                // Compose's lazy lists require keys to be unique, so two contacts with the same id
                // in one list would fail at layout.
                items(list, key = { it.id }) { contact ->
                    Column(
                        modifier = Modifier.clickable {
                            // The share callback runs before the sheet is asked to close, so it
                            // still gets the tapped contact while the sheet is shown.
                            onShareToContact(contact)
                            onDismissRequest()
                        },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(64.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF1677FF.toInt())),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = contact.name.takeLast(2),
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // maxLines = 1 stops a long name from wrapping. Under the avatar the full
                        // name appears on a single line.
                        Text(contact.name, fontSize = 11.sp, color = Color(0xFF555555.toInt()), maxLines = 1)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        } else {
            Spacer(Modifier.height(20.dp))
        }
        // This row always holds exactly three tiles: WeChat friend, WeChat Moments, and then
        // either copy link or group chat.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            item {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .background(Color(0xFF07C160), CircleShape)
                            .clickable {
                                onShareToWechatFriend()
                                onDismissRequest()
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The glyph text comes from the caller's label, while the caption below is
                        // fixed. Changing wechatFriendLabel changes only the glyph.
                        SharePlatformGlyph(wechatFriendLabel, Color.White, 20)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text("微信", fontSize = 11.sp, color = Color(0xFF555555.toInt()))
                }
            }
            item {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .background(Color(0xFF07C160), CircleShape)
                            .clickable {
                                onShareToWechatMoments()
                                onDismissRequest()
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // This is the same layout as the friend tile, but the glyph comes from
                        // wechatMomentsLabel and taps go to onShareToWechatMoments.
                        SharePlatformGlyph(wechatMomentsLabel, Color.White, 20)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text("朋友圈", fontSize = 11.sp, color = Color(0xFF555555.toInt()))
                }
            }
            // Without a copy-link action the last slot shares to a group chat instead.
            if (onCopyLink != null) {
                item {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(
                            modifier = Modifier
                                .size(52.dp)
                                .background(Color(0xFFF5F5F7.toInt()), CircleShape)
                                .clickable {
                                    // onCopyLink is a parameter and cannot change, so the null
                                    // check above lets it be called directly inside this lambda.
                                    onCopyLink()
                                    onDismissRequest()
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            SharePlatformGlyph(copyLinkLabel, Color(0xFF3A3A3C.toInt()), 20)
                        }
                        Spacer(Modifier.height(6.dp))
                        Text("复制链接", fontSize = 11.sp, color = Color(0xFF555555.toInt()))
                    }
                }
            } else {
                item {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(
                            modifier = Modifier
                                .size(52.dp)
                                .background(Color(0xFFE5F3FF.toInt()), CircleShape)
                                .clickable(onClick = onShareToGroupChat),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The same resource string fills both the glyph and the caption. It is
                            // looked up through context on each recomposition of this item.
                            SharePlatformGlyph(context.getString(R.string.share_to_group_chat), Color(0xFF1677FF.toInt()), 20)
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(context.getString(R.string.share_to_group_chat), fontSize = 11.sp, color = Color(0xFF555555.toInt()))
                    }
                }
            }
        }
    }
}
