/*
 * Registers the home-area destinations on a NavGraphBuilder: a nested "interest_tab" graph that
 * starts at "new_home", plus flat routes for home, camera, agent chat, video, search, mall, orders
 * and a web view. Each destination reads its arguments from the back stack entry's Bundle, turns
 * blank strings into null where a screen treats absence specially, and gives the screen lambdas
 * that push or pop on the shared NavHostController. The "home" and "agent_conversation" routes
 * both take HomeAiChatViewModel from the hosting activity's store, so the two screens share one
 * instance that outlives either back stack entry.
 */
package com.fenvovel.mryq.ui.navigation.graph

import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.navArgument
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.ui.feature.home.AgentConversationScreen
import com.fenvovel.mryq.ui.feature.home.HomeAiChatViewModel
import com.fenvovel.mryq.ui.feature.home.HomeCameraScreen
import com.fenvovel.mryq.ui.feature.home.IntelligentAgentScreen
import com.fenvovel.mryq.ui.feature.home.NativeHomeScreen
import com.fenvovel.mryq.ui.feature.mall.MallForwardHistoryScreen
import com.fenvovel.mryq.ui.feature.mall.MallHomeScreen
import com.fenvovel.mryq.ui.feature.mall.MallProductDetailScreen
import com.fenvovel.mryq.ui.feature.mall.MallSearchScreen
import com.fenvovel.mryq.ui.feature.mall.OneClickForwardScreen
import com.fenvovel.mryq.ui.feature.search.FriendSearchScreen
import com.fenvovel.mryq.ui.feature.search.SearchScreen
import com.fenvovel.mryq.ui.feature.video.Video
import com.fenvovel.mryq.ui.navigation.CommentNavigation
import com.fenvovel.mryq.ui.navigation.routes.ProfileRoutes
import com.fenvovel.mryq.ui.navigation.safeNavigate
import com.fenvovel.mryq.ui.web.WebViewScreen
import com.talsatec.silverhair.ui.feature.mall.MyOrdersScreen

/**
 * 首页相关导航图
 * 包含: new_home, home, search
 *
 * @param navController 导航控制器
 * @param onShowPublishDialog 显示发布对话框回调
 */
fun NavGraphBuilder.homeGraph(navController: NavHostController, onShowPublishDialog: () -> Unit = {}) {
    // 新首页 - 包含兴趣tab和视频tab
    navigation(startDestination = "new_home", route = "interest_tab") {
        // The receiver passed as `this` is the destination's content scope and `it` is its back
        // stack entry; a fresh HomeNavGraphContent is built each time this lambda composes,
        // carrying the controller and publish-dialog callback.
        composable("new_home") {
            HomeNavGraphContent(navController, onShowPublishDialog).Content(this, it)
        }
        // Called inside the nested builder, so every route tabVideoScreen registers belongs to
        // "interest_tab" rather than to the outer graph.
        tabVideoScreen(navController, "兴趣圈")
    }

    // 首页，使用 Activity 级别的 HomeAiChatViewModel
    composable("home") {
        val context = LocalContext.current
        // Requires the composition's context to be a ComponentActivity itself; the `as` cast
        // throws a ClassCastException on any other Context.
        val activity = context as ComponentActivity
        // Scoping to the activity instead of this back stack entry means the ViewModel, and its
        // chat state, survive leaving "home" and are the same object used by "agent_conversation".
        val chatViewModel = viewModel<HomeAiChatViewModel>(viewModelStoreOwner = activity)
        NativeHomeScreen(
            onNavigate = { navController.safeNavigate(it, context) },
            viewModel = chatViewModel
        )
    }

    composable("home_camera") {
        // Both values are written to the camera entry's savedStateHandle before navigate runs,
        // because after navigate currentBackStackEntry points at the new destination and the
        // writes would land there instead.
        HomeCameraScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { navController.navigate(it) },
            onMediaSelected = { route, kind, uri ->
                navController.currentBackStackEntry?.savedStateHandle?.set(
                    "camera_media_kind",
                    kind
                )
                navController.currentBackStackEntry?.savedStateHandle?.set(
                    "camera_media_uri",
                    uri
                )
                navController.navigate(route)
            }
        )
    }

    // Navigation here goes through safeNavigate with the composition's Context, while most other
    // routes in this graph call navigate directly.
    composable("intelligent_agent") {
        val context = LocalContext.current
        IntelligentAgentScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { navController.safeNavigate(it, context) }
        )
    }

    composable("agent_conversation") {
        val context = LocalContext.current
        val activity = context as androidx.activity.ComponentActivity
        // Same activity-scoped instance as "home", so a session chosen through selectSession on
        // this screen is the one the home screen's ViewModel holds.
        val chatViewModel = viewModel<HomeAiChatViewModel>(viewModelStoreOwner = activity)
        AgentConversationScreen(
            onBack = { navController.popBackStack() },
            onSelectSession = { id -> chatViewModel.selectSession(id) },
            viewModel = chatViewModel
        )
    }

    // 视频页面（简单导航，不支持评论导航和参数）
    composable("video") {
        // The bare "video" route carries no arguments, so the screen always gets a null videoUrl
        // and its own defaults for everything else.
        Video(
            onNavigateBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) },
            videoUrl = null
        )
    }

    // 视频页面（支持评论导航和视频参数）
    composable(
        route = "video?url={url}&type={type}&id={id}&openComments={openComments}&highlightCommentId={highlightCommentId}",
        arguments = listOf(
            navArgument("url") { type = NavType.StringType; defaultValue = "" },
            navArgument("type") { type = NavType.StringType; defaultValue = "" },
            navArgument("id") { type = NavType.StringType; defaultValue = "" }
        ) + CommentNavigation.navArguments
    ) { backStackEntry ->
        val videoUrl = backStackEntry.arguments?.getString("url") ?: ""
        // Blank values become null while url stays an empty string; for example
        // "video?url=a.mp4&type=&id=42" gives videoType null and videoId "42".
        val videoType = backStackEntry.arguments?.getString("type")?.takeIf { it.isNotBlank() }
        val videoId = backStackEntry.arguments?.getString("id")?.takeIf { it.isNotBlank() }
        // Bundle.getBoolean already yields false for a missing key, so the elvis fallback matters
        // only when the arguments Bundle itself is null.
        val openComments = backStackEntry.arguments?.getBoolean("openComments") ?: false
        val highlightCommentId = backStackEntry.arguments?.getString("highlightCommentId")?.takeIf { it.isNotBlank() }

        // The route's type argument feeds videoTitle and id feeds videoAuthor; renaming either
        // side must keep this mapping.
        Video(
            onNavigateBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) },
            videoUrl = videoUrl,
            videoTitle = videoType,
            videoAuthor = videoId,
            openComments = openComments,
            highlightedCommentId = highlightCommentId
        )
    }

    // 视频页面（支持 feedMode）
    composable(
        route = "video?url={url}&type={type}&id={id}&feedMode={feedMode}&openComments={openComments}&highlightCommentId={highlightCommentId}",
        arguments = listOf(
            navArgument("url") { type = NavType.StringType; defaultValue = "" },
            navArgument("type") { type = NavType.StringType; defaultValue = "" },
            navArgument("id") { type = NavType.StringType; defaultValue = "" },
            navArgument("feedMode") { type = NavType.StringType; defaultValue = "" }
        ) + CommentNavigation.navArguments
    ) { backStackEntry ->
        val videoUrl = backStackEntry.arguments?.getString("url") ?: ""
        val videoType = backStackEntry.arguments?.getString("type")?.takeIf { it.isNotBlank() }
        val videoId = backStackEntry.arguments?.getString("id")?.takeIf { it.isNotBlank() }
        // An empty feedMode is folded to null, so passing "feedMode=" behaves the same as leaving
        // it out.
        val feedMode = backStackEntry.arguments?.getString("feedMode")?.takeIf { it.isNotBlank() }
        val openComments = backStackEntry.arguments?.getBoolean("openComments") ?: false
        val highlightCommentId = backStackEntry.arguments?.getString("highlightCommentId")?.takeIf { it.isNotBlank() }
        Video(
            onNavigateBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) },
            videoUrl = videoUrl,
            videoTitle = videoType,
            videoAuthor = videoId,
            feedMode = feedMode,
            openComments = openComments,
            highlightedCommentId = highlightCommentId
        )
    }

    // 搜索页面
    composable("search") {
        SearchScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) }
        )
    }

    // 好友搜索页面
    composable("friend_search") {
        FriendSearchScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) }
        )
    }

    // 商城搜索
    composable("mall_search") {
        MallSearchScreen(onBack = { navController.popBackStack() })
    }

    // 商城首页
    composable("mall_home") {
        MallHomeScreen(
            onNavigate = { route -> navController.navigate(route) }
        )
    }

    // 我的订单
    composable("my_orders") {
        // The five order routes differ only in initialTab (0 to 4) and the status label handed to
        // ProfileRoutes.orderDetail when an order is opened.
        MyOrdersScreen(
            onBack = { navController.popBackStack() },
            onNavigateToDetail = { orderId -> navController.navigate(ProfileRoutes.orderDetail(orderId, "待支付")) },
            initialTab = 0
        )
    }
    composable("my_orders/pending") {
        MyOrdersScreen(
            onBack = { navController.popBackStack() },
            onNavigateToDetail = { orderId -> navController.navigate(ProfileRoutes.orderDetail(orderId, "待支付")) },
            initialTab = 1
        )
    }
    composable("my_orders/paid") {
        MyOrdersScreen(
            onBack = { navController.popBackStack() },
            onNavigateToDetail = { orderId -> navController.navigate(ProfileRoutes.orderDetail(orderId, "待发货")) },
            initialTab = 2
        )
    }
    composable("my_orders/shipping") {
        MyOrdersScreen(
            onBack = { navController.popBackStack() },
            onNavigateToDetail = { orderId -> navController.navigate(ProfileRoutes.orderDetail(orderId, "待收货")) },
            initialTab = 3
        )
    }
    composable("my_orders/refunded") {
        MyOrdersScreen(
            onBack = { navController.popBackStack() },
            onNavigateToDetail = { orderId -> navController.navigate(ProfileRoutes.orderDetail(orderId, "退款/售后")) },
            initialTab = 4
        )
    }

    // 商品详情
    composable(
        route = "mall_product_detail/{id}",
        arguments = listOf(navArgument("id") { type = NavType.IntType })
    ) { backStackEntry ->
        val id = backStackEntry.arguments?.getInt("id") ?: 0
        // The id segment is declared IntType with no default; getInt returns 0 for a missing key,
        // so "mall_product_detail/17" gives productId 17 and an absent key gives 0.
        MallProductDetailScreen(
            onBack = { navController.popBackStack() },
            productId = id,
            onNavigate = { route -> navController.navigate(route) }
        )
    }

    // 一键转发
    composable(
        route = "mall_one_click_forward/{id}",
        arguments = listOf(navArgument("id") { type = NavType.IntType })
    ) { backStackEntry ->
        val id = backStackEntry.arguments?.getInt("id") ?: 0
        // Same id handling as the product detail route, with only a back action offered to the
        // screen.
        OneClickForwardScreen(
            onBack = { navController.popBackStack() },
            productId = id
        )
    }

    // 我的转发
    composable("mall_forward_history") {
        // The forward history screen can push further routes, while the one-click forward screen
        // above can only pop.
        MallForwardHistoryScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) }
        )
    }

    // WebView 页面
    composable(
        route = "webview?url={url}&title={title}",
        arguments = listOf(
            navArgument("url") { type = NavType.StringType },
            navArgument("title") { type = NavType.StringType; defaultValue = "" }
        )
    ) { backStackEntry ->
        val encodedUrl = backStackEntry.arguments?.getString("url") ?: ApiEnvironment.originUrl()
        val title = backStackEntry.arguments?.getString("title") ?: ""

        val decodedUrl = encodedUrl

        // Navigation percent-decodes query values when filling the Bundle, so callers must encode
        // a url that contains '&', '?' or '=' or it will be split into separate parameters before
        // reaching the web view.
        WebViewScreen(
            url = decodedUrl,
            title = title,
            onBack = { navController.popBackStack() }
        )
    }
}
