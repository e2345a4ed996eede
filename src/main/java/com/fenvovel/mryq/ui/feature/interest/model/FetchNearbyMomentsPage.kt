package com.fenvovel.mryq.ui.feature.interest.model

/**
 * 从服务器获取附近动态分页数据。
 */
internal suspend fun FriendViewModel.fetchNearbyMomentsPage(
    nextPage: Int,
    lat: String,
    lng: String
) = contentApiService.getNearbyMoments(
    nextPage,
    feedPageSize,
    lat,
    lng
)
