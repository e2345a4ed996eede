package com.fenvovel.mryq.ui.feature.interest.model

import com.fenvovel.mryq.api.content.NearbyContentItem
import com.fenvovel.mryq.api.friend.NearbyFriendItem

// Setters of the nearby and follow state, named as the nearby and follow jobs call them.
internal fun FriendViewModel.setNearbyRefreshing(value: Boolean) { isNearbyRefreshing = value }
internal fun FriendViewModel.setCurrentNearbyPage(value: Int) { currentNearbyPage = value }
internal fun FriendViewModel.setNearbyRadiusKm(value: Int?) { nearbyRadiusKm = value }
internal fun FriendViewModel.setNearbyFriends(value: List<NearbyFriendItem>) { nearbyFriends = value }
internal fun FriendViewModel.setNearbyFriendsError(value: String?) { nearbyFriendsError = value }
internal fun FriendViewModel.setNearbyActivityItems(value: List<NearbyContentItem>) { nearbyActivityItems = value }
internal fun FriendViewModel.setNearbyGroupItems(value: List<NearbyContentItem>) { nearbyGroupItems = value }
internal fun FriendViewModel.setNearbyContentError(value: String?) { nearbyContentError = value }
internal fun FriendViewModel.setNearbyGroupsError(value: String?) { nearbyGroupsError = value }
internal fun FriendViewModel.setBusyFollowUserIds(value: Set<String>) { busyFollowUserIds = value }
