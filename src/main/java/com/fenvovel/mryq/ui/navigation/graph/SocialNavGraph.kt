/*
 * Registers the social section's destinations on a navigation graph builder: a nested "social_tab"
 * graph that opens on the friends circle, plus top-level spring gala and topic pages. Each
 * destination reads its route arguments from the back stack entry, replaces missing values with
 * defaults, and passes them to its screen. Screens never hold the shared navController. They
 * receive callbacks that either pop the back stack or navigate to a route string, so all
 * navigation goes through the controller passed in here.
 */
package com.fenvovel.mryq.ui.navigation.graph

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation

import com.fenvovel.mryq.ui.feature.springgala.CommunitySpringGalaDetailScreen
import com.fenvovel.mryq.ui.feature.springgala.CommunitySpringGalaScreen
import com.fenvovel.mryq.ui.feature.springgala.GalaScheduleRulesScreen
import com.fenvovel.mryq.ui.feature.springgala.MyTopicScreen
import com.fenvovel.mryq.ui.feature.springgala.TopicDetailScreen
import com.fenvovel.mryq.ui.feature.springgala.TopicPostScreen
import com.fenvovel.mryq.ui.feature.springgala.TopicDiscussScreen
import com.fenvovel.mryq.ui.feature.springgala.TopicSquareScreen
import com.fenvovel.mryq.ui.feature.FriendsCircle.FriendsCircleScreen
import com.fenvovel.mryq.ui.navigation.CommentNavigation
import com.fenvovel.mryq.ui.navigation.routes.SocialRoutes

/**
 * 社交相关页面路由
 * 包含：趣友圈（Tab）、社区春晚、话题广场、话题详情、话题发帖
 */
fun NavGraphBuilder.socialGraph(
    navController: NavHostController
) {
    // 趣友圈（Tab 页面）
    navigation(
        startDestination = "friends_circle_home",
        route = "social_tab"
    ) {
        // Start destination of "social_tab", so navigating to "social_tab" lands here; the screen
        // receives the raw back stack entry plus a navigate callback.
        composable("friends_circle_home") { backStackEntry ->
            FriendsCircleScreen(backStackEntry) { route -> navController.navigate(route) }
        }
        // Called inside the nested builder, so whatever it registers belongs to "social_tab" and
        // shares its back stack context.
        tabVideoScreen(
            navController,
            "趣友圈"
        )
    }

    // 社区春晚入口
    composable(
        route = "community_spring_gala"
        ){
            // Back pops one entry; any other route the screen emits is pushed as is.
            CommunitySpringGalaScreen(
                onBack = { navController.popBackStack() },onNavigate = { route -> navController.navigate(route)}
            )
    }

    // Fixed route with no arguments; the screen only needs a way back.
    composable("spring_gala_schedule_rules") {
        GalaScheduleRulesScreen(
            onBack = { navController.popBackStack() }
        )
    }


    // 社区春晚详情页
    composable(
        route = "community_spring_gala_detail/{id}?openComments={openComments}&highlightCommentId={highlightCommentId}",
        arguments = listOf(
            navArgument("id") { type = NavType.StringType },
            *CommentNavigation.navArguments.toTypedArray()
        )
    ) { backStackEntry ->
        val id = backStackEntry.arguments?.getString("id").orEmpty()
        // Bundle.getBoolean returns false when the key is absent, so the elvis fallback only
        // matters when the whole arguments bundle is null.
        val openComments = backStackEntry.arguments?.getBoolean("openComments") ?: false
        // Both a missing and a blank highlightCommentId become null, so a query value of "" or "
        // " means no comment is highlighted.
        val highlightCommentId = backStackEntry.arguments?.getString("highlightCommentId").takeIf { !it.isNullOrBlank() }

        // The comment flags come from the shared CommentNavigation arguments, so this route and
        // topic_post accept the same comment query parameters.
        CommunitySpringGalaDetailScreen(
            id = id,
            onBackClick = { navController.popBackStack() },
            navigateAction = { route -> navController.navigate(route) },
            openComments = openComments,
            highlightCommentId = highlightCommentId
        )
    }

    // 话题广场
    composable(
        route = "topic_square?showBack={showBack}",
        arguments = listOf(navArgument("showBack") { type = NavType.IntType; defaultValue = 0 })
    ) { backStackEntry ->
        val showBack = backStackEntry.arguments?.getInt("showBack") == 1
        // Only showBack=1 shows the nav bar; the default 0, any other integer or a null bundle all
        // hide it.
        TopicSquareScreen(
            onBackClick = { navController.popBackStack() },
            onTopicClick = { topicId ->
                navController.navigate(SocialRoutes.topicDetail(topicId))
            },
            showNavBar = showBack
        )
    }

    // 话题讨论
    composable(route = "topic_discuss") {
        // Topic clicks build their route through SocialRoutes.topicDetail instead of a literal
        // string.
        TopicDiscussScreen(
            onBackClick = { navController.popBackStack() },
            onTopicClick = { topicId ->
                navController.navigate(SocialRoutes.topicDetail(topicId))
            }
        )
    }

    // 我的话题
    composable(
        route = "my_topic"
    ){
        // Detail clicks use SocialRoutes.topicDetail, while navigateAction forwards any route
        // unchanged.
        MyTopicScreen(
            onBackClick = { navController.popBackStack() },
            onDetailClick = {topicId ->
                navController.navigate(SocialRoutes.topicDetail(topicId))
            },
            navigateAction = { route ->
                navController.navigate(route)
            }
        )
    }

    // 话题详情
    composable(
        route = "topic_detail/{id}"
    ) { backStackEntry ->
        val topicId = backStackEntry.arguments?.getString("id") ?: ""
        // A missing id reaches the screen as an empty string, not null.
        TopicDetailScreen(
            topicId = topicId,
            onBackClick = { navController.popBackStack() },
            navigateAction = { route -> navController.navigate(route) }
        )
    }

    // 话题发帖
    composable(
        route = "topic_post/{id}?content_type={content_type}&openComments={openComments}&highlightCommentId={highlightCommentId}",
        arguments = listOf(
            navArgument("id") { type = NavType.StringType },
            navArgument("content_type") { type = NavType.StringType; defaultValue = "topic" },
            *CommentNavigation.navArguments.toTypedArray()
        )
    ) { backStackEntry ->
        val topicId = backStackEntry.arguments?.getString("id").orEmpty()
        // "topic" is both the declared default and the null-bundle fallback, so contentType is
        // never null.
        val contentType = backStackEntry.arguments?.getString("content_type") ?: "topic"
        val openComments = backStackEntry.arguments?.getBoolean("openComments") ?: false
        // Same blank-to-null rule as the spring gala detail route.
        val highlightCommentId = backStackEntry.arguments?.getString("highlightCommentId").takeIf { !it.isNullOrBlank() }
        // For example, topic_post/42?openComments=true opens topic 42 with content type "topic"
        // and comments open.
        TopicPostScreen(
            topicId = topicId,
            contentType = contentType,
            onBackClick = { navController.popBackStack() },
            navigateAction = { route ->
                navController.navigate(route)
            },
            openComments = openComments,
            highlightCommentId = highlightCommentId
        )
    }
}
