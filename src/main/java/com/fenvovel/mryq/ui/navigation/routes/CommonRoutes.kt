/*
 * Builds route strings for the shared web view and video player screens, and tells whether a
 * back-stack entry shows a legal document. The builders percent-encode supplied values with
 * Uri.encode and append them as query parameters. Optional values that are blank or non-positive
 * are left out. video passes its result through CommentNavigation.appendQuery for the comment
 * options. The two spring gala helpers are presets over video: both fix the type to sf_program and
 * differ only in feedTab and feedMode.
 */
package com.fenvovel.mryq.ui.navigation.routes

import android.net.Uri
import androidx.navigation.NavBackStackEntry
import com.fenvovel.mryq.ui.navigation.CommentNavigation
import kotlin.ReplaceWith

/**
 * 通用路由
 */
object CommonRoutes {
    const val WEBVIEW = "webview"
    const val VIDEO = "video"
    const val VIDEO_FEED_TAB = "feedTab"
    /** 视频查询参数 feedMode */
    const val VIDEO_FEED_MODE = "feedMode"
    /** 我的作品播放路由专用 feedMode */
    const val MY_SPRING_GALA_WORKS_FEED = "my_spring_gala"
    /** 春晚时间轴 Tab */
    const val SPRING_GALA_FEED_TAB = 2

    /** feedTab 不大于 0 时返回不带参数的视频路由 */
    fun videoFeedTab(feedTab: Int): String =
        if (feedTab <= 0) VIDEO else "$VIDEO?$VIDEO_FEED_TAB=$feedTab"

    /**
     * The title parameter is always present, because a null or whitespace-only title becomes an
     * empty value, so web("u") yields webview?url=u&title=.
     */
    fun web(url: String, title: String? = null): String {
        val encodedUrl = Uri.encode(url)
        val encodedTitle = Uri.encode(title?.trim().orEmpty())
        return "$WEBVIEW?url=$encodedUrl&title=$encodedTitle"
    }

    /**
     * 判断是否为隐私政策/用户协议页面，包括通过 WebView 打开的协议链接。
     */
    fun isLegalDocumentWebRoute(entry: NavBackStackEntry?): Boolean {
        if (entry == null) return false
        val route = entry.destination.route.orEmpty()
        if (route == "privacy_policy" || route == "user_agreement") return true
        // destination.route holds the registered pattern, not the real URL. So the actual url
        // argument is read from the entry's arguments and decoded before a case-insensitive
        // substring check.
        if (route.startsWith("$WEBVIEW?") || route == WEBVIEW) {
            val url = entry.arguments?.getString("url").orEmpty()
            val decoded = Uri.decode(url)
            return decoded.contains("privacy-policy", ignoreCase = true) ||
                decoded.contains("user-agreement", ignoreCase = true)
        }
        return false
    }

    /** @see isLegalDocumentWebRoute(NavBackStackEntry) */
    @Deprecated(
        message = "Use isLegalDocumentWebRoute(NavBackStackEntry) — destination.route 不含实际 url 参数",
        replaceWith = ReplaceWith("isLegalDocumentWebRoute(entry)")
    )
    /**
     * Only matches the two fixed legal route names, so a webview route string never counts here.
     */
    fun isLegalDocumentWebRoute(route: String?): Boolean =
        if (route.isNullOrBlank()) {
            false
        } else {
            route == "privacy_policy" || route == "user_agreement"
        }

    fun video(
        url: String,
        type: String? = null,
        id: String? = null,
        feedTab: Int = 0,
        feedMode: String? = null,
        openComments: Boolean = false,
        highlightCommentId: String? = null
    ): String {
        val encodedUrl = Uri.encode(url)
        val encodedType = type?.takeIf { it.isNotBlank() }?.let { Uri.encode(it) }
        val encodedId = id?.takeIf { it.isNotBlank() }?.let { Uri.encode(it) }
        val typeParam = encodedType?.let { "&type=$it" } ?: ""
        val idParam = encodedId?.let { "&id=$it" } ?: ""
        // Non-positive tabs add nothing. video(url = "x", feedTab = 2) builds
        // video?url=x&feedTab=2 before appendQuery, while feedTab = 0 leaves video?url=x.
        val feedTabParam = if (feedTab > 0) "&$VIDEO_FEED_TAB=$feedTab" else ""
        val feedModeParam = feedMode?.trim()?.takeIf { it.isNotBlank() }?.let {
            "&${VIDEO_FEED_MODE}=${Uri.encode(it)}"
        } ?: ""
        return CommentNavigation.appendQuery(
            "$VIDEO?url=$encodedUrl$typeParam$idParam$feedTabParam$feedModeParam",
            openComments,
            highlightCommentId
        )
    }

    /** 春晚时间轴播放：类型 sf_program，[feedTab]=[SPRING_GALA_FEED_TAB] */
    fun springGalaProgramVideo(url: String, programId: String): String =
        video(url = url, type = "sf_program", id = programId, feedTab = SPRING_GALA_FEED_TAB)

    /** 我的作品播放：不切换到时间轴 Tab */
    fun mySpringGalaWorksVideo(url: String, programId: String): String =
        video(
            url = url,
            type = "sf_program",
            id = programId,
            feedTab = 0,
            feedMode = MY_SPRING_GALA_WORKS_FEED
        )
}
