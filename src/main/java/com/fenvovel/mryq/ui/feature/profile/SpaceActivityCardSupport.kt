/*
 * Holds helpers for the space page: a toast that ignores display failures, and an optimistic
 * activity like toggle. The toggle edits the view model's activity list first, then sends the
 * request, and puts back the old liked state and count if the request fails.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import com.fenvovel.mryq.utils.CustomToast

/** 空间页的跳转目标：与导航图一样是路由字符串。 */
internal typealias NavRoute = String

/** 提示文字；页面已不在时显示失败不影响操作。 */
internal fun safeToast(context: Context, message: String) {
    runCatching { CustomToast.info(context, message) }
}

/**
 * 点赞 / 取消点赞空间里的一条活动：先在 [SpaceViewModel.activities] 里改好状态和点赞数，请求失败再改回去并提示。
 */
internal fun SpaceViewModel.toggleActivityLike(activityId: String) {
    val before = activities.firstOrNull { it.activity_id == activityId } ?: return
    val wasLiked = before.is_liked == true
    val count = before.like_count ?: before.stats?.like_count ?: 0
    // Example: an item liked with 5 likes now shows as unliked with 4. A count of 0 cannot drop
    // below 0.
    setActivityLike(activityId, !wasLiked, (count + if (wasLiked) -1 else 1).coerceAtLeast(0))
    toggleLike("activity", activityId, wasLiked) { ok, _ ->
        if (!ok) setActivityLike(activityId, wasLiked, count)
    }
}

private fun SpaceViewModel.setActivityLike(activityId: String, liked: Boolean, likeCount: Int) {
    activities = activities.map { if (it.activity_id == activityId) it.copy(is_liked = liked, like_count = likeCount) else it }
}
