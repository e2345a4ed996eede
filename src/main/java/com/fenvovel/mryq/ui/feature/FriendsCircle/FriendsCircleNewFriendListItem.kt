/*
 * Renders one new-follower row of a lazy list by converting the FollowerItem at index into a
 * FriendsCircleNewFriendItem and passing it to FriendsCircleNewFriendCard. The row shows as busy
 * while its id is in busyUserIds, follow-back forwards the id to onFollowBack, and tapping the
 * user asks Routes.space for a route, falling back to an info toast when it returns null.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenvovel.mryq.ui.feature.interest.FollowerItem
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.utils.CustomToast

internal class FriendsCircleNewFriendListItem(
    private val items: List<FollowerItem>,
    private val busyUserIds: Set<String>,
    private val onFollowBack: (String) -> Unit,
    private val context: Context,
    private val onNavigate: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val newFriend = items[index]
        // The display model takes its source tag from resolveNewFriendSourceTag and its time from
        // formatMessageTime; the other fields are copied unchanged.
        val newFriendCard =
            FriendsCircleNewFriendItem(
                id = newFriend.id,
                nickname = newFriend.nickname,
                avatar = newFriend.avatar,
                sourceTag =
                    resolveNewFriendSourceTag(
                        newFriend
                    ),
                time =
                    formatMessageTime(
                        newFriend.time
                    ),
                isMutual =
                    newFriend.isMutual
            )
        // Busy state is a set lookup on the id, so it changes when the caller passes a new set.
        val busy =
            busyUserIds.contains(
                newFriend.id
            )
        val onFollowBackClick =
            remember(
                onFollowBack,
                newFriend
            ) {
                { onFollowBack(newFriend.id) }
            }
        val onNavigateClick =
            remember(
                newFriend,
                context,
                onNavigate
            ) {
                {
                    val route =
                        Routes.space(newFriend.id)
                    // Routes.space returned null for this id, so the user gets an info toast and
                    // no navigation happens.
                    if (route == null) {
                        CustomToast.info(
                            context,
                            "用户不存在"
                        )
                    } else {
                        onNavigate(route)
                    }
                }
            }
        FriendsCircleNewFriendCard(
            item = newFriendCard,
            busy = busy,
            onFollowBack = onFollowBackClick,
            onNavigate = onNavigateClick
        )
    }
}
