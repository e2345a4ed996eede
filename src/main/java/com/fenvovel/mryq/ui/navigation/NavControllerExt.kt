/*
 * Navigation helpers for the main shell, built as extensions on NavHostController and
 * NavBackStackEntry. The bottom tab bar's visibility and selected index come from the destination
 * route plus the nested graphs ("interest_tab", "social_tab") it sits in. Tab switches pop
 * start-destination state with save/restore so each tab keeps its own stack. Screen data is passed
 * through savedStateHandle keys or ActivityAlbumNavigationStore, and friends-circle tab state is
 * written only after navigating so the target entry is on the back stack. safeNavigate trims and
 * validates routes and turns navigation exceptions into a toast and a false result.
 */
package com.fenvovel.mryq.ui.navigation

import android.content.Context
import android.util.Log
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavHostController
import com.google.gson.Gson
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.ui.feature.activity.ActivityAlbumNavigationStore
import com.fenvovel.mryq.ui.feature.activity.ActivityAlbumViewPayload
import com.fenvovel.mryq.ui.feature.springgala.ensurePublishedMomentFeed
import com.fenvovel.mryq.ui.feature.springgala.preparePublishedMomentNavigation
import com.fenvovel.mryq.ui.feature.springgala.publishedMomentRoute
import com.fenvovel.mryq.ui.feature.video.VideoPlaybackPauseBus
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.fenvovel.mryq.utils.CustomToast

/**
 * Only the images key is written in this code; the album images are stored there as a JSON string.
 */
const val ACTIVITY_ALBUM_IMAGES_KEY = "activity_album_images"
const val ACTIVITY_ALBUM_LOCATION_KEY = "activity_album_location"
const val ACTIVITY_ALBUM_TIME_KEY = "activity_album_time"
const val ACTIVITY_ALBUM_TITLE_KEY = "activity_album_title"
/**
 * Default inner tab used by navigateToFriendsCircleTab; it is clamped with the others to 0..2.
 */
const val FRIENDS_CIRCLE_DEFAULT_TAB = 1
const val FRIENDS_CIRCLE_FEED_REFRESH_KEY = "friendsCircleFeedRefresh"
const val FRIENDS_CIRCLE_MESSAGE_SUB_TAB_KEY = "friendsCircleMessageSubTab"
const val FRIENDS_CIRCLE_SELECTED_TAB_KEY = "friendsCircleSelectedTab"

/** 解析 friends_circle_home/{tab}，Tab 下标限制在 0..2。 */
fun parseFriendsCircleTabRoute(route: String): Int? {
    if (!route.startsWith("friends_circle_home/")) return null
    // Out-of-range numbers are clamped, not rejected: "friends_circle_home/5" gives 2 and
    // "friends_circle_home/-1" gives 0, while a non-numeric suffix gives null.
    return route.removePrefix("friends_circle_home/").toIntOrNull()?.coerceIn(0, 2)
}

fun NavHostController.navigateToActivityAlbum(activityId: String, images: List<String>) {
    // Writes to the entry that is current before navigate, so the data lands on the entry below
    // the album destination; blank URLs are dropped but duplicates are kept.
    currentBackStackEntry?.savedStateHandle?.set(
        ACTIVITY_ALBUM_IMAGES_KEY,
        Gson().toJson(images.filter { it.isNotBlank() }),
    )
    navigate(InterestRoutes.activityAlbum(activityId))
}

fun NavHostController.navigateToActivityAlbumView(
    activityId: String,
    images: List<String>,
    title: String,
    timeText: String,
    locationText: String,
) {
    // This variant passes data through a store keyed by activityId, not savedStateHandle, and also
    // removes duplicate URLs.
    ActivityAlbumNavigationStore.put(
        activityId = activityId,
        payload = ActivityAlbumViewPayload(
            title = title,
            timeText = timeText,
            locationText = locationText,
            images = images.filter { it.isNotBlank() }.distinct(),
        ),
    )
    navigate(InterestRoutes.activityAlbumView(activityId))
}

/**
 * True if the destination itself or any enclosing graph has graphRoute; the walk stops at the
 * root, whose parent is null.
 */
fun NavBackStackEntry.isInNestedTabGraph(graphRoute: String): Boolean {
    var current: NavDestination? = destination
    while (current != null) {
        if (current.route == graphRoute) return true
        current = current.parent
    }
    return false
}

/** 位于主 Tab 子图内的视频路由。 */
fun NavBackStackEntry.isTabEmbeddedVideoRoute(): Boolean {
    val route = destination.route.orEmpty()
    if (!route.startsWith("video")) return false
    // A "video…" route outside both tab graphs does not count as tab-embedded.
    return isInNestedTabGraph("interest_tab") || isInNestedTabGraph("social_tab")
}

/** 主壳底部 Tab：含主 Tab 根路由，及仅在 Tab 内播放的视频路由 */
fun NavBackStackEntry.shouldShowBottomTabBar(): Boolean {
    val route = destination.route.orEmpty()
    if (route in Routes.bottomTabs) return true
    if (isTabEmbeddedVideoRoute()) return true
    // "new_home" and "friends_circle_home" count only inside their own tab graphs.
    if (isInNestedTabGraph("interest_tab") && route == "new_home") return true
    if (isInNestedTabGraph("social_tab") && route == "friends_circle_home") return true
    return false
}

fun NavBackStackEntry.bottomTabSelectedIndex(): Int {
    return when {
        // Graph membership is checked before the plain routes, so any destination inside
        // interest_tab maps to 1, not just "new_home"; -1 means no tab is highlighted.
        isInNestedTabGraph("interest_tab") -> 1
        isInNestedTabGraph("social_tab") -> 2
        destination.route == "profile" -> 3
        destination.route == "home" -> 0
        destination.route == "new_home" -> 1
        destination.route == "friends_circle_home" -> 2
        else -> -1
    }
}

/**
 * 主 Tab 切换：当前为 Tab 内视频页时先暂停播放并弹出视频路由，
 * 再以保存/恢复状态的方式切到目标 Tab。
 */
fun NavHostController.switchMainTab(tabIndex: Int) {
    val current = currentBackStackEntry
    // current is captured before popping and is checked again below to decide whether reselecting
    // the same tab still navigates.
    if (current?.isTabEmbeddedVideoRoute() == true) {
        VideoPlaybackPauseBus.pauseAll()
        // 弹出 Tab 内全部视频路由，含深层视频（如 video/{id}）
        while (true) {
            val top = currentBackStackEntry ?: break
            if (!top.isTabEmbeddedVideoRoute()) break
            // Stops if popBackStack fails so the loop cannot spin on an entry it cannot remove.
            if (!popBackStack()) break
        }
    }
    // Tab 2 always goes through navigateToFriendsCircleTab, even when already selected, relying on
    // launchSingleTop there.
    if (tabIndex == 2) {
        navigateToFriendsCircleTab()
        return
    }
    val target = when (tabIndex) {
        0 -> "home"
        1 -> "interest_tab"
        3 -> "profile"
        else -> return
    }
    val sameTabIdx = current?.bottomTabSelectedIndex() ?: -1
    // Example: on a video page inside interest_tab with tabIndex 1, sameTabIdx is 1, but because
    // the start was a video page, navigation still runs to bring back the tab root.
    if (tabIndex == sameTabIdx && current?.isTabEmbeddedVideoRoute() != true) return
    navigate(target) {
        // Saving on pop and restoring on navigate keeps each tab's own back stack across switches.
        popUpTo(graph.startDestinationId) {
            saveState = true
        }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * 朋友圈 tab 子图 + 一级 Tab（0/1/2）；可选刷新内层 Feed。
 * 跳转目标为 social_tab，所选 Tab 写入 friends_circle_home 的 savedState。
 */
fun NavHostController.navigateToFriendsCircleTab(
    tab: Int = FRIENDS_CIRCLE_DEFAULT_TAB,
    refreshFeed: Boolean = false,
) {
    navigate("social_tab") {
        popUpTo(graph.startDestinationId) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
    // Must follow navigate, because the friends_circle_home entry may only exist after social_tab
    // is pushed or restored.
    setFriendsCircleTabState(tab, refreshFeed)
}

/** 发布页提交后：弹出发布页，回朋友圈 Feed 并刷新 */
fun NavHostController.exitPublishFlowToFriendsCircleFeed() {
    // Loops because several publish_dynamic entries may be stacked.
    while (currentDestination?.route == "publish_dynamic") {
        if (!popBackStack()) break
    }
    navigateToFriendsCircleTab(0, refreshFeed = true)
}

/**
 * 发布成功且已拿到服务端 Feed：离开发布页并打开详情；无详情路由时回朋友圈 Feed。
 */
fun NavHostController.exitPublishFlowToPublishedMoment(feed: FeedItemData) {
    val safeFeed = feed.ensurePublishedMomentFeed()
    val detailRoute = safeFeed.publishedMomentRoute()
    if (detailRoute.isNullOrBlank()) {
        Log.w(
            "PublishNav",
            "publishedMomentRoute empty: id=${safeFeed.id} video=${safeFeed.video_url} type=${safeFeed.type}",
        )
        exitPublishFlowToFriendsCircleFeed()
        return
    }
    safeFeed.preparePublishedMomentNavigation()
    VideoPlaybackPauseBus.pauseAll()
    navigate(detailRoute) {
        // Pops up to the most recent publish_dynamic entry, inclusive, so back from the detail
        // does not return to the publish page.
        popUpTo("publish_dynamic") { inclusive = true }
        launchSingleTop = true
    }
}

private fun NavHostController.setFriendsCircleTabState(tab: Int, refreshFeed: Boolean) {
    // 优先取 friends_circle_home 条目，否则取 social_tab 子图内的当前条目
    val homeEntry = runCatching {
        getBackStackEntry("friends_circle_home")
    }.getOrNull() ?: currentBackStackEntry?.takeIf {
        it.isInNestedTabGraph("social_tab")
    }
    homeEntry?.savedStateHandle?.let { handle ->
        handle[FRIENDS_CIRCLE_SELECTED_TAB_KEY] = tab.coerceIn(0, 2)
        // The refresh flag is only ever set to true here; nothing in this code clears it.
        if (refreshFeed) {
            handle[FRIENDS_CIRCLE_FEED_REFRESH_KEY] = true
        }
        // Returning here skips the warning, which is logged only when no entry was found.
        return
    }
    Log.w("NavController", "setFriendsCircleTabState: friends_circle_home entry not found")
}

/** 跳转到用户空间；用户 id 无效时提示用户不存在。 */
fun NavHostController.navigateToUserSpace(userId: String?, context: Context) {
    val route = Routes.space(userId)
    // A null route from Routes.space means the user id was rejected, so a toast is shown instead
    // of navigating.
    if (route == null) {
        CustomToast.info(context, "用户不存在")
        return
    }
    safeNavigate(route, context)
}

/**
 * 统一导航入口，校验路由并兜底异常。
 * 返回是否成功调用了 navigate。
 */
fun NavHostController.safeNavigate(
    route: String,
    context: Context? = null,
    launchSingleTop: Boolean = true,
): Boolean {
    // The trimmed route is used for both validation and navigation.
    val target = route.trim()
    if (target.isBlank()) {
        Log.w("SafeNavigate", "ignore blank route")
        context?.let { CustomToast.info(it, "页面不存在") }
        return false
    }
    val guard = NativeRouteGuard.validate(target)
    if (!guard.ok) {
        Log.w("SafeNavigate", "invalid route: $target, reason=${guard.message}")
        context?.let { CustomToast.info(it, guard.message ?: "页面打开失败") }
        return false
    }
    // Returns true only when navigate returned without throwing; exceptions are logged and shown
    // as a failure toast.
    return runCatching {
        navigate(target) {
            // When launchSingleTop is false the builder's default is left unchanged.
            if (launchSingleTop) {
                this.launchSingleTop = true
            }
        }
    }.onFailure { error ->
        Log.e("SafeNavigate", "navigate failed: $target", error)
        context?.let { CustomToast.failure(it, "页面打开失败") }
    }.isSuccess
}
