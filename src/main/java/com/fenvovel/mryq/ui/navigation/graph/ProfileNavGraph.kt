/*
 * Registers the profile-area destinations on a Compose navigation graph, mapping each route string
 * to a screen and wiring that screen's callbacks to the one shared NavHostController. Back, save
 * and success callbacks pop the back stack, and route callbacks push new destinations, some passed
 * straight through and some rewritten first. Path and query arguments are read from each back
 * stack entry's argument bundle and given fallbacks before they reach a screen. Two destinations
 * do more than push or pop: the address picker writes its result into the previous entry's saved
 * state before popping, and the space page pops itself when its id fails validation.
 */
package com.fenvovel.mryq.ui.navigation.graph

import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.google.gson.Gson
import com.fenvovel.mryq.ui.feature.profile.AboutUsScreen
import com.fenvovel.mryq.ui.feature.profile.AccountCancellationScreen
import com.fenvovel.mryq.ui.feature.profile.AccountSecurityScreen
import com.fenvovel.mryq.ui.feature.profile.ApplyPartnerScreen
import com.fenvovel.mryq.ui.feature.profile.BlacklistScreen
import com.fenvovel.mryq.ui.feature.profile.CustomerServiceScreen
import com.fenvovel.mryq.ui.feature.profile.EditFunClubScreen
import com.fenvovel.mryq.ui.feature.profile.EditProfileScreen
import com.fenvovel.mryq.ui.feature.profile.FeedbackScreen
import com.fenvovel.mryq.ui.feature.profile.MemberManagementScreen
import com.fenvovel.mryq.ui.feature.profile.MyActivityScreen
import com.fenvovel.mryq.ui.feature.profile.MyCouponsScreen
import com.fenvovel.mryq.ui.feature.profile.MyCourseScreen
import com.fenvovel.mryq.ui.feature.profile.MyCourseStudyScreen
import com.fenvovel.mryq.ui.feature.profile.MyFansAndFollowsScreen
import com.fenvovel.mryq.ui.feature.profile.MyFavoritesScreen
import com.fenvovel.mryq.ui.feature.profile.MyFriendsScreen
import com.fenvovel.mryq.ui.feature.profile.MyFunClubScreen
import com.fenvovel.mryq.ui.feature.profile.MyPointsScreen
import com.fenvovel.mryq.ui.feature.profile.MySpringGalaProgramsScreen
import com.fenvovel.mryq.ui.feature.profile.MyWalletScreen
import com.fenvovel.mryq.ui.feature.profile.NewProfile3Screen
import com.fenvovel.mryq.ui.feature.profile.PointsMallScreen
import com.fenvovel.mryq.ui.feature.profile.PrivacyPolicyScreen
import com.fenvovel.mryq.ui.feature.profile.RealNameVerifyScreen
import com.fenvovel.mryq.ui.feature.profile.ReminderSettingsScreen
import com.fenvovel.mryq.ui.feature.profile.ReportScreen
import com.fenvovel.mryq.ui.feature.profile.SettingsScreen
import com.fenvovel.mryq.ui.feature.profile.SignInScreen
import com.fenvovel.mryq.ui.feature.profile.SpaceScreen
import com.fenvovel.mryq.ui.feature.profile.UpdateAnnouncementScreen
import com.fenvovel.mryq.ui.feature.profile.UserAgreementScreen
import com.fenvovel.mryq.ui.feature.profile.VersionUpdateScreen
import com.fenvovel.mryq.ui.feature.wallet.RechargeRecordScreen
import com.fenvovel.mryq.ui.feature.wallet.WithdrawRecordScreen
import com.fenvovel.mryq.ui.navigation.NativeRouteGuard
import com.fenvovel.mryq.ui.navigation.navigateToActivityAlbumView
import com.fenvovel.mryq.ui.navigation.navigateToFriendsCircleTab
import com.fenvovel.mryq.ui.navigation.parseFriendsCircleTabRoute
import com.fenvovel.mryq.ui.navigation.routes.ProfileRoutes
import com.fenvovel.mryq.ui.navigation.safeNavigate
import com.talsatec.silverhair.ui.feature.mall.AddShippingAddressScreen
import com.talsatec.silverhair.ui.feature.mall.MyOrdersScreen
import com.talsatec.silverhair.ui.feature.mall.NewShippingAddressScreen
import com.talsatec.silverhair.ui.feature.mall.OrderDetailScreen
import com.talsatec.silverhair.ui.feature.mall.ProductDetailScreen

/**
 * 个人中心相关路由的 NavGraphBuilder 扩展
 */
fun NavGraphBuilder.profileGraph(
    navController: NavHostController
) {
    composable("profile") {
        // Friends-circle routes go through the tab helpers rather than plain navigate: a route
        // that parseFriendsCircleTabRoute recognises opens that tab, the bare friends_circle_home
        // route opens the helper's default tab, and any other string is navigated to unchanged.
        NewProfile3Screen(
            onNavigate = { route ->
                val tab = parseFriendsCircleTabRoute(route)
                when {
                    tab != null -> navController.navigateToFriendsCircleTab(tab)
                    // The when branches are tried in order, so if parseFriendsCircleTabRoute also
                    // recognises this string, its tab wins over this default-tab branch.
                    route == "friends_circle_home" -> navController.navigateToFriendsCircleTab()
                    else -> navController.navigate(route)
                }
            }
        )
    }
    composable("edit_profile") {
        EditProfileScreen(
            onBack = { navController.popBackStack() }
        )
    }
    composable("settings") {
        // LocalContext can only be read during composition, so the context is captured here for
        // the click callback below, which runs outside composition.
        val context = LocalContext.current
        // Settings keys without a page of their own go to the registered page of the same purpose;
        // the rest go through safeNavigate, which reports a missing page instead of throwing.
        val settingsRoutes = mapOf("accountBinding" to "account_security", "updateAbout" to "about_us", "postGiftHelp" to "feedback")
        // For example, a screen emitting accountBinding navigates to account_security and
        // postGiftHelp goes to feedback, while an unmapped key such as privacy_policy is passed
        // through unchanged.
        SettingsScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.safeNavigate(settingsRoutes[route] ?: route, context) }
        )
    }
    composable("account_security") {
        // Routes from this screen go to navigate as they are, so each must match a destination
        // registered in the graph.
        AccountSecurityScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) }
        )
    }
    composable("blacklist") {
        // Captured during composition for the same reason as in settings, because the navigation
        // callback runs outside it.
        val ctx = LocalContext.current
        BlacklistScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.safeNavigate(route, ctx) }
        )
    }
    composable("account_cancellation") {
        AccountCancellationScreen(
            onBack = { navController.popBackStack() }
        )
    }
    // === 我的钱包 ===
    composable("my_wallet") {
        MyWalletScreen(
            onBack = { navController.popBackStack() }
        )
    }
    // === 我的积分 ===
    composable("my_points") {
        MyPointsScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) }
        )
    }
    // === 每日签到 ===
    composable("sign_in") {
        SignInScreen(
            onBack = { navController.popBackStack() }
        )
    }
    // === 积分商城 ===
    composable("points_mall") {
        PointsMallScreen(
            onBack = { navController.popBackStack() }
        )
    }
    // === 我的优惠券 ===
    composable("my_coupons") {
        MyCouponsScreen(
            onBack = { navController.popBackStack() }
        )
    }
    composable("apply_partner") {
        ApplyPartnerScreen(
            onBack = { navController.popBackStack() }
        )
    }
    // === 我的趣老年会 ===
    composable("my_fun_club") {
        MyFunClubScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) }
        )
    }
    // === 我的粉丝和关注 ===
    composable("my_fans_and_follows/{tab}") { backStackEntry ->
        val tab = backStackEntry.arguments?.getString("tab")?.toIntOrNull() ?: 0
        // The tab segment is parsed as an integer: my_fans_and_follows/1 gives 1, while a
        // non-numeric segment such as x, or a missing bundle, falls back to tab index 0.
        MyFansAndFollowsScreen(
            initialTab = tab,
            onBack = { navController.popBackStack() }
        )
    }
    // === 我的好友 ===
    composable("my_friends") {
        MyFriendsScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) }
        )
    }
    // === 成员管理 ===
    composable("member_management/{clubId}") { backStackEntry ->
        val clubId = backStackEntry.arguments?.getString("clubId") ?: ""
        // clubId falls back to an empty string when the argument is absent, so the screen always
        // receives a non-null id.
        MemberManagementScreen(
            onBack = { navController.popBackStack() },
            clubId = clubId
        )
    }
    composable("update_announcement/{clubId}") { backStackEntry ->
        val clubId = backStackEntry.arguments?.getString("clubId") ?: ""
        // Leaving without saving and a successful update both just pop back, so the previous page
        // is not told which one happened.
        UpdateAnnouncementScreen(
            clubId = clubId,
            onBack = { navController.popBackStack() },
            onSuccess = { navController.popBackStack() }
        )
    }
    composable("feedback") {
        FeedbackScreen(
            onBack = { navController.popBackStack() }
        )
    }
    composable("withdraw_record") {
        WithdrawRecordScreen(
            onBack = { navController.popBackStack() }
        )
    }
    // === 充值记录 ===
    composable("recharge_record") {
        RechargeRecordScreen(
            onBack = { navController.popBackStack() }
        )
    }
    composable("privacy_policy") {
        PrivacyPolicyScreen(onBack = { navController.popBackStack() })
    }
    composable("user_agreement") {
        UserAgreementScreen(onBack = { navController.popBackStack() })
    }
    composable("about_us") {
        AboutUsScreen(
            onBack = { navController.popBackStack() }
        )
    }
    composable("version_update") {
        VersionUpdateScreen(
            onBack = { navController.popBackStack() }
        )
    }
    // === 举报 ===
    composable("report?targetType={targetType}&targetId={targetId}", arguments = listOf(
        androidx.navigation.navArgument("targetType") { type = androidx.navigation.NavType.StringType; defaultValue = "" },
        androidx.navigation.navArgument("targetId") { type = androidx.navigation.NavType.StringType; defaultValue = "" }
    )) { backStackEntry ->
        val targetType = backStackEntry.arguments?.getString("targetType") ?: ""
        val targetId = backStackEntry.arguments?.getString("targetId") ?: ""
        // Both query arguments are declared with empty-string defaults, so a plain report route
        // with no query still resolves here. The ?: fallbacks only matter when the bundle itself
        // is missing.
        ReportScreen(
            targetType = targetType,
            targetId = targetId,
            onBack = { navController.popBackStack() }
        )
    }
    composable("reminder_settings") {
        ReminderSettingsScreen(
            onBack = { navController.popBackStack() }
        )
    }
    // === 联系客服 ===
    composable("customer_service") {
        CustomerServiceScreen(
            onBack = { navController.popBackStack() }
        )
    }
    // === 我的活动 ===
    composable("my_activity") {
        // Opening the album goes through navigateToActivityAlbumView, which takes the activity id,
        // image list and text fields as arguments instead of a route string. Other routes from
        // this screen go straight to navigate.
        MyActivityScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) },
            onOpenActivityAlbumView = { activityId, images, title, timeText, locationText ->
                navController.navigateToActivityAlbumView(
                    activityId = activityId,
                    images = images,
                    title = title,
                    timeText = timeText,
                    locationText = locationText
                )
            }
        )
    }

    // === 我的课程 ===
    composable("my_course") {
        MyCourseScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) }
        )
    }
    // === 我的课程 - 学习详情 ===
    composable("my_course_study/{courseId}/{progress}") { backStackEntry ->
        val courseId = backStackEntry.arguments?.getString("courseId") ?: ""
        val progress = backStackEntry.arguments?.getString("progress")?.toIntOrNull() ?: 0
        // Both values come from path segments. For example, my_course_study/42/75 gives courseId
        // 42 and progress 75, while a non-numeric progress such as abc becomes 0.
        MyCourseStudyScreen(
            courseId = courseId,
            progress = progress,
            onBack = { navController.popBackStack() },
            onPublishComment = { route -> navController.navigate(route) }
        )
    }
    // === 我的收藏 ===
    composable("my_favorites") {
        MyFavoritesScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) }
        )
    }
    // === 我的春晚节目 ===
    composable("my_spring_gala_programs") {
        // Detail routes emitted here are redirected to the community detail destination. For
        // example, mr_my_spring_gala_program_detail/7 becomes community_spring_gala_detail/7 with
        // the trailing id kept. Routes without that prefix pass through unchanged.
        MySpringGalaProgramsScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route.replace("mr_my_spring_gala_program_detail/", "community_spring_gala_detail/")) }
        )
    }
    // === 实名认证 ===
    composable("real_name_verify") {
        // Each outcome leaves the back stack in a different state. Success pushes publish_activity
        // and pops up to and including real_name_verify, so pressing back from publishing skips
        // the verification page. Pending returns to home. The privacy policy link pushes on top of
        // this page, so back from there returns here.
        RealNameVerifyScreen(
            onBack = { navController.popBackStack() },
            onNavigateToPrivacyPolicy = { navController.navigate("privacy_policy") },
            onSuccess = {
                navController.navigate("publish_activity") {
                    // 跳转发布活动页面，并将认证页面移出栈
                    popUpTo("real_name_verify") { inclusive = true }
                }
            },
            onPending = {
                navController.navigate("home") {
                    // When home is on the stack, the non-inclusive popUpTo clears every entry
                    // above it and launchSingleTop reuses that entry, so the user lands on the
                    // existing home page rather than a second copy.
                    popUpTo("home") { inclusive = false }
                    launchSingleTop = true
                }
            }
        )
    }
    // === 会员空间 ===
    composable(
        route = "space/{id}"
    ) { backStackEntry ->
        val context = LocalContext.current
        val rawId = backStackEntry.arguments?.getString("id")
        // normalizeRouteId returns null for an id it rejects, and only a non-null result is passed
        // on to SpaceScreen.
        val spaceId = NativeRouteGuard.normalizeRouteId(rawId)
        if (spaceId == null) {
            // 参数无效时提示并返回上一页
            LaunchedEffect(Unit) {
                // LaunchedEffect keyed on Unit runs once while this entry stays composed, so the
                // toast and the pop happen a single time rather than on every recomposition.
                Toast.makeText(context, "页面参数无效", Toast.LENGTH_SHORT).show()
                navController.popBackStack()
            }
            // Returning early keeps SpaceScreen from composing with a rejected id during the
            // frames before the pop takes effect.
            return@composable
        }
        SpaceScreen(
            userId = spaceId,
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.safeNavigate(route, context) }
        )
    }
    // === 编辑趣老年会 ===
    composable("edit_fun_club/{clubId}") { backStackEntry ->
        val clubId = backStackEntry.arguments?.getString("clubId") ?: ""
        // Saving and backing out both pop, so any refresh of the club after an edit is up to the
        // page underneath.
        EditFunClubScreen(
            clubId = clubId,
            onBack = { navController.popBackStack() },
            onSave = { navController.popBackStack() }
        )
    }
    // === 收货地址 ===
    composable("shipping_address?select={select}", arguments = listOf(
        androidx.navigation.navArgument("select") { type = androidx.navigation.NavType.IntType; defaultValue = 0 }
    )) { backStackEntry ->
        val selectOnly = (backStackEntry.arguments?.getInt("select") ?: 0) == 1
        // select=1 puts the list in picking mode. Any other value, or the default 0 when the query
        // is omitted, makes the selection callback below do nothing.
        NewShippingAddressScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) },
            selectable = selectOnly,
            onAddressSelect = { address ->
                if (selectOnly) {
                    // 将选中的地址编码为 JSON 回传给上一页
                    val encoded = Uri.encode(Gson().toJson(address))
                    // The result is stored on the previous entry's SavedStateHandle before
                    // popping, so the caller can read it under selected_address_json once it is
                    // back on top. The value is the address as Gson JSON, then URI-encoded, so the
                    // reader must decode it before parsing. If there is no previous entry, the
                    // safe calls skip the write but the pop still runs.
                    navController.previousBackStackEntry?.savedStateHandle?.set("selected_address_json", encoded)
                    navController.popBackStack()
                }
            }
        )
    }
    // Every address field is an optional nullable query argument and isDefault defaults to false.
    // The bare add_shipping_address route therefore passes null for each field, while a route
    // carrying addressId and the other fields hands them all to the screen.
    composable("add_shipping_address?addressId={addressId}&name={name}&phone={phone}&province={province}&city={city}&district={district}&detail={detail}&isDefault={isDefault}", arguments = listOf(
        androidx.navigation.navArgument("addressId") { type = androidx.navigation.NavType.StringType; nullable = true; defaultValue = null },
        androidx.navigation.navArgument("name") { type = androidx.navigation.NavType.StringType; nullable = true; defaultValue = null },
        androidx.navigation.navArgument("phone") { type = androidx.navigation.NavType.StringType; nullable = true; defaultValue = null },
        androidx.navigation.navArgument("province") { type = androidx.navigation.NavType.StringType; nullable = true; defaultValue = null },
        androidx.navigation.navArgument("city") { type = androidx.navigation.NavType.StringType; nullable = true; defaultValue = null },
        androidx.navigation.navArgument("district") { type = androidx.navigation.NavType.StringType; nullable = true; defaultValue = null },
        androidx.navigation.navArgument("detail") { type = androidx.navigation.NavType.StringType; nullable = true; defaultValue = null },
        androidx.navigation.navArgument("isDefault") { type = androidx.navigation.NavType.BoolType; defaultValue = false }
    )) { backStackEntry ->
        AddShippingAddressScreen(
            onBack = { navController.popBackStack() },
            onSaved = { navController.popBackStack() },
            addressId = backStackEntry.arguments?.getString("addressId"),
            name = backStackEntry.arguments?.getString("name"),
            phone = backStackEntry.arguments?.getString("phone"),
            province = backStackEntry.arguments?.getString("province"),
            city = backStackEntry.arguments?.getString("city"),
            district = backStackEntry.arguments?.getString("district"),
            detailAddress = backStackEntry.arguments?.getString("detail"),
            isDefault = backStackEntry.arguments?.getBoolean("isDefault") ?: false
        )
    }
    // === 我的订单 ===
    composable("my_orders") {
        // The five order routes share one screen and differ only in initialTab, which runs from 0
        // to 4, and in the fixed status string passed with each order id to
        // ProfileRoutes.orderDetail. This plain route uses the same status string as
        // my_orders/pending.
        MyOrdersScreen(
            onBack = { navController.popBackStack() },
            onNavigateToDetail = { orderId ->
                navController.navigate(ProfileRoutes.orderDetail(orderId, "\u5f85\u652f\u4ed8"))
            },
            onNavigateToProduct = { route -> navController.navigate(route) },
            initialTab = 0
        )
    }
    composable("my_orders/pending") {
        // Opens on tab index 1. Details opened from here use the same status string as the plain
        // my_orders route.
        MyOrdersScreen(
            onBack = { navController.popBackStack() },
            onNavigateToDetail = { orderId ->
                navController.navigate(ProfileRoutes.orderDetail(orderId, "\u5f85\u652f\u4ed8"))
            },
            onNavigateToProduct = { route -> navController.navigate(route) },
            initialTab = 1
        )
    }
    composable("my_orders/paid") {
        // Opens on tab index 2 with its own status string for order details.
        MyOrdersScreen(
            onBack = { navController.popBackStack() },
            onNavigateToDetail = { orderId ->
                navController.navigate(ProfileRoutes.orderDetail(orderId, "\u5f85\u53d1\u8d27"))
            },
            onNavigateToProduct = { route -> navController.navigate(route) },
            initialTab = 2
        )
    }
    composable("my_orders/shipping") {
        // Opens on tab index 3 with its own status string for order details.
        MyOrdersScreen(
            onBack = { navController.popBackStack() },
            onNavigateToDetail = { orderId ->
                navController.navigate(ProfileRoutes.orderDetail(orderId, "\u5f85\u6536\u8d27"))
            },
            onNavigateToProduct = { route -> navController.navigate(route) },
            initialTab = 3
        )
    }
    composable("my_orders/refunded") {
        // Opens on tab index 4. The status string here contains a slash, so whatever orderDetail
        // builds must keep it from being read as an extra path segment.
        MyOrdersScreen(
            onBack = { navController.popBackStack() },
            onNavigateToDetail = { orderId ->
                navController.navigate(ProfileRoutes.orderDetail(orderId, "\u9000\u6b3e/\u552e\u540e"))
            },
            onNavigateToProduct = { route -> navController.navigate(route) },
            initialTab = 4
        )
    }
    composable("order_detail/{orderId}/{status}") { backStackEntry ->
        val orderId = backStackEntry.arguments?.getString("orderId") ?: ""
        // A missing status falls back to the same string that the plain and pending order tabs
        // pass, so the entry still has a status to display.
        val status = backStackEntry.arguments?.getString("status") ?: "\u5f85\u652f\u4ed8"
        OrderDetailScreen(
            orderId = orderId,
            status = status,
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) }
        )
    }
    // === 商品详情 ===
    composable("product_detail/{productId}") { backStackEntry ->
        val productId = backStackEntry.arguments?.getString("productId") ?: ""
        // productId falls back to an empty string when absent, so the screen always receives a
        // non-null id.
        ProductDetailScreen(
            productId = productId,
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) }
        )
    }
}
