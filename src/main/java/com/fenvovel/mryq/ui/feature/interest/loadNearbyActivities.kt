/*
 * Loads nearby activities from the repository, either as a refresh that replaces the list from
 * page 1 or as the next batch appended after the current page. Each call updates the view model's
 * paging state, its organizer-to-follow-state cache and its refresh error. A refresh resets paging
 * and error state before the request. The finally block always clears the loading flag that
 * matches the mode. The private setters at the end write those view model fields directly.
 */
package com.fenvovel.mryq.ui.feature.interest

import com.fenvovel.mryq.network.NetworkResult

/**
 * 加载附近活动
 * @param lat 纬度
 * @param lng 经度
 */
private suspend fun InterestViewModel.loadNearbyActivities(
    isNextBatch: Boolean,
    lat: String,
    lng: String,
    limit: Int
) {
    try {
        // A next batch asks for the page after the last one stored, so currentNearbyPage 2 fetches
        // page 3.
        val pageToFetch = if (isNextBatch) currentNearbyPage + 1 else 1
        android.util.Log.d("InterestViewModel", "获取附近活动: page=$pageToFetch, isNextBatch=$isNextBatch")

        if (!isNextBatch) {
            setNearbyActivitiesRefreshing(true)
            setCurrentNearbyPage(1)
            setTotalNearbyPages(1)
            setNearbyActivitiesHasMore(true)
            setNearbyRefreshError(null)
        }

        when (val result = repository.getNearbyActivities(lat, lng, page = pageToFetch, limit = limit)) {
            is NetworkResult.Success -> {
                val data = result.data
                val list = data.list
                // Ceiling division, so total 25 with limit 10 gives (25 + 9) / 10 = 3 pages, and
                // total 0 gives 0.
                setTotalNearbyPages((data.total + limit - 1) / limit)

                if (isNextBatch) {
                    // 加载更多：追加数据
                    if (list.isNotEmpty()) {
                        // 将新数据中非空且未缓存的关注状态添加到缓存
                        list.forEach { activity ->
                            val uid = activity.organizer_id.replace("ID:", "").trim()
                            // Appending keeps existing cache entries, so a follow state already
                            // set, for example by toggleFollowPublisherRequest, is not overwritten
                            // by page data. Ids have "ID:" removed and are trimmed, and blank ids
                            // are skipped.
                            if (uid.isNotBlank() && uid !in followingPublisherById) {
                                followingPublisherById[uid] = activity.is_following_publisher
                            }
                        }
                        setNearbyActivities(mergeActivities(nearbyActivities, list))
                        setCurrentNearbyPage(pageToFetch)
                        // The merged list's size is compared with the server total, so 20 of 25
                        // keeps paging on. An empty page stops paging without advancing
                        // currentNearbyPage.
                        setNearbyActivitiesHasMore(nearbyActivities.size < data.total)
                    } else {
                        setNearbyActivitiesHasMore(false)
                    }
                } else {
                    // 刷新：清空关注状态缓存后按新数据重建
                    followingPublisherById.clear()
                    // The cache is rebuilt only from page 1, so entries for organizers no longer
                    // listed are dropped.
                    list.forEach { activity ->
                        val uid = activity.organizer_id.replace("ID:", "").trim()
                        if (uid.isNotBlank()) {
                            followingPublisherById[uid] = activity.is_following_publisher
                        }
                    }
                    setNearbyActivities(list)
                    setCurrentNearbyPage(1)
                    setNearbyActivitiesHasMore(nearbyActivities.size < data.total)
                }
            }
            is NetworkResult.Error -> {
                android.util.Log.e("InterestViewModel", "获取附近活动异常", result.exception)
                // A failed next batch leaves the list and page untouched, so the same page is
                // requested again next time. A failed refresh empties the list and stores the
                // message.
                if (!isNextBatch) {
                    setNearbyRefreshError(result.exception.message)
                    setNearbyActivities(emptyList())
                }
            }
        }
    } catch (e: Exception) {
        android.util.Log.e("InterestViewModel", "获取附近活动异常", e)
        if (!isNextBatch) {
            setNearbyRefreshError(e.message)
            setNearbyActivities(emptyList())
        }
    } finally {
        // Runs on success, error result and thrown exception alike, so neither spinner is left on.
        if (isNextBatch) {
            setNearbyActivitiesLoadingMore(false)
        } else {
            setNearbyActivitiesRefreshing(false)
        }
    }
}

// Setters for the paging state above, named as the calls above name them.
private fun InterestViewModel.setNearbyActivitiesRefreshing(value: Boolean) { isNearbyActivitiesRefreshing = value }
private fun InterestViewModel.setNearbyActivitiesLoadingMore(value: Boolean) { isNearbyActivitiesLoadingMore = value }
private fun InterestViewModel.setNearbyActivitiesHasMore(value: Boolean) { nearbyActivitiesHasMore = value }
private fun InterestViewModel.setNearbyActivities(value: List<com.fenvovel.mryq.model.ActivityItem>) { nearbyActivities = value }
private fun InterestViewModel.setCurrentNearbyPage(value: Int) { currentNearbyPage = value }
private fun InterestViewModel.setTotalNearbyPages(value: Int) { totalNearbyPages = value }
private fun InterestViewModel.setNearbyRefreshError(value: String?) { nearbyRefreshError = value }
