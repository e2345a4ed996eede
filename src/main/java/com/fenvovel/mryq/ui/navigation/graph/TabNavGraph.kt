/*
 * Registers four composable destinations for the video tab, told apart by which query arguments
 * their route patterns declare. Each destination creates a VideoFeedViewModel scoped to its own
 * back stack entry, reads its arguments from the entry's bundle, turns blank strings into null,
 * and hands everything to Video. The back and navigate callbacks all act on the shared
 * navController, and returnTabLabel is passed through unchanged to every destination.
 */
package com.fenvovel.mryq.ui.navigation.graph

import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.fenvovel.mryq.ui.feature.video.Video
import com.fenvovel.mryq.ui.feature.video.VideoFeedViewModel
import com.fenvovel.mryq.ui.navigation.CommentNavigation

/**
 * TabNavGraph — 视频Tab的导航路由
 *
 * 路由:
 *   - "video" — 视频列表（入口，不带URL参数）
 *   - "video?feedTab={feedTab}" — 进入指定频道
 *   - "video?url=...&type=...&id=...&openComments=...&highlightCommentId=..." — 打开指定视频（可打开评论）
 *   - "video?url=...&type=...&id=...&feedTab=...&openComments=...&highlightCommentId=..." — 同上，并指定频道
 */
fun NavGraphBuilder.tabVideoScreen(
    navController: NavHostController,
    returnTabLabel: String
) {
    // 视频列表入口
    composable("video") { entry ->
        val feedViewModel: VideoFeedViewModel = viewModel(viewModelStoreOwner = entry)
        // The plain route passes null for videoUrl, whereas both URL routes below always pass a
        // String, which may be empty.
        Video(
            onNavigateBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) },
            videoUrl = null,
            returnTabLabel = returnTabLabel,
            feedViewModel = feedViewModel
        )
    }

    // 带动态频道参数：video?feedTab=5
    composable("video?feedTab={feedTab}", arguments = listOf(
        navArgument("feedTab") { type = NavType.IntType; defaultValue = 0 }
    )) { entry ->
        val feedViewModel: VideoFeedViewModel = viewModel(viewModelStoreOwner = entry)
        // Because feedTab declares defaultValue 0, the bundle holds a value even when the query
        // omits it, so the elvis fallback only matters if arguments is null; for "video?feedTab=5"
        // this yields 5.
        val feedTab = entry.arguments?.getInt("feedTab") ?: 0
        Video(
            onNavigateBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) },
            videoUrl = null,
            returnTabLabel = returnTabLabel,
            initialFeedTab = feedTab,
            feedViewModel = feedViewModel
        )
    }

    // 打开指定视频，可直接进入评论区
    composable(
        "video?url={url}&type={type}&id={id}&openComments={openComments}&highlightCommentId={highlightCommentId}",
        arguments = listOf(
            navArgument("url") { type = NavType.StringType; defaultValue = "" },
            navArgument("type") { type = NavType.StringType; defaultValue = "" },
            navArgument("id") { type = NavType.StringType; defaultValue = "" }
        ) + CommentNavigation.navArguments
    ) { entry ->
        val feedViewModel: VideoFeedViewModel = viewModel(viewModelStoreOwner = entry)
        val args = entry.arguments
        // url keeps an empty string when absent, while type and id turn blank values into null, so
        // "video?url=a&type=&id=" gives url "a", type null and id null.
        val url = args?.getString("url") ?: ""
        val type = args?.getString("type")?.takeIf { it.isNotBlank() }
        val id = args?.getString("id")?.takeIf { it.isNotBlank() }
        // Comparing with true turns a null arguments bundle into false instead of a nullable
        // Boolean.
        val openComments = args?.getBoolean("openComments") == true
        // A blank highlightCommentId becomes null, the same treatment as type and id.
        val highlightCommentId = args?.getString("highlightCommentId")?.takeIf { it.isNotBlank() }
        // The type argument is passed as videoTitle and id as videoAuthor.
        Video(
            onNavigateBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) },
            videoUrl = url,
            videoTitle = type,
            videoAuthor = id,
            openComments = openComments,
            highlightedCommentId = highlightCommentId,
            returnTabLabel = returnTabLabel,
            feedViewModel = feedViewModel
        )
    }

    // 带频道参数的视频播放：video?url=...&type=...&id=...&feedTab=5&openComments=...&highlightCommentId=...
    composable(
        "video?url={url}&type={type}&id={id}&feedTab={feedTab}&openComments={openComments}&highlightCommentId={highlightCommentId}",
        arguments = listOf(
            navArgument("url") { type = NavType.StringType; defaultValue = "" },
            navArgument("type") { type = NavType.StringType; defaultValue = "" },
            navArgument("id") { type = NavType.StringType; defaultValue = "" },
            navArgument("feedTab") { type = NavType.IntType; defaultValue = 0 }
        ) + CommentNavigation.navArguments
    ) { entry ->
        val feedViewModel: VideoFeedViewModel = viewModel(viewModelStoreOwner = entry)
        val args = entry.arguments
        val url = args?.getString("url") ?: ""
        val type = args?.getString("type")?.takeIf { it.isNotBlank() }
        val id = args?.getString("id")?.takeIf { it.isNotBlank() }
        // Same defaulting as the feedTab-only route: an omitted feedTab reads as 0.
        val feedTab = args?.getInt("feedTab") ?: 0
        val openComments = args?.getBoolean("openComments") == true
        val highlightCommentId = args?.getString("highlightCommentId")?.takeIf { it.isNotBlank() }
        // Identical to the route above except that the parsed feedTab is also forwarded as
        // initialFeedTab.
        Video(
            onNavigateBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) },
            videoUrl = url,
            videoTitle = type,
            videoAuthor = id,
            openComments = openComments,
            highlightedCommentId = highlightCommentId,
            initialFeedTab = feedTab,
            returnTabLabel = returnTabLabel,
            feedViewModel = feedViewModel
        )
    }
}
