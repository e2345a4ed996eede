/*
 * Registers the interest, activity, course and club screens on a navigation graph and connects
 * each screen's callbacks to one shared NavHostController. Each destination reads its route
 * arguments from the back stack entry's bundle and falls back to a default when a value is absent.
 * Payments run from registration info to online or pending payment, then to a success screen, and
 * from there to an order, course study or order detail page, with popUpTo trimming the back stack
 * along the way. Two destinations also read values from their entry's savedStateHandle: a selected
 * address as JSON and album images.
 */
package com.fenvovel.mryq.ui.navigation.graph

import android.net.Uri
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.google.gson.Gson
import com.fenvovel.mryq.model.AddressItem
import com.fenvovel.mryq.ui.feature.activity.ActivityAlbumManageScreen
import com.fenvovel.mryq.ui.feature.activity.ActivityAlbumViewScreen
import com.fenvovel.mryq.ui.feature.activity.ActivityCommentScreen
import com.fenvovel.mryq.ui.feature.activity.ActivityDetailScreen
import com.fenvovel.mryq.ui.feature.activity.ActivityOnlinePaymentScreen
import com.fenvovel.mryq.ui.feature.activity.ActivityOrderScreen
import com.fenvovel.mryq.ui.feature.activity.ActivityRecommendationScreen
import com.fenvovel.mryq.ui.feature.activity.ActivityScanTicketScreen
import com.fenvovel.mryq.ui.feature.activity.PaymentSuccessScreen
import com.fenvovel.mryq.ui.feature.activity.PublishCommentScreen
import com.fenvovel.mryq.ui.feature.activity.RegistrationInfoScreen
import com.fenvovel.mryq.ui.feature.club.ClubDetailScreen
import com.fenvovel.mryq.ui.feature.club.ClubScreen
import com.fenvovel.mryq.ui.feature.funclub.FunClubDetailScreen
import com.fenvovel.mryq.ui.feature.interest.CommentListScreen
import com.fenvovel.mryq.ui.feature.interest.CourseDetailScreen
import com.fenvovel.mryq.ui.feature.interest.FollowerListScreen
import com.fenvovel.mryq.ui.feature.interest.FriendRequestListScreen
import com.fenvovel.mryq.ui.feature.interest.ImmersiveCourseScreen
import com.fenvovel.mryq.ui.feature.interest.InterestCourseListScreen
import com.fenvovel.mryq.ui.feature.interest.InterestCourseScreen
import com.fenvovel.mryq.ui.feature.interest.LikeListScreen
import com.fenvovel.mryq.ui.feature.interest.ModifyActivityScreen
import com.fenvovel.mryq.ui.feature.interest.PremiumMemberScreen
import com.fenvovel.mryq.ui.feature.order.PendingPaymentScreen
import com.fenvovel.mryq.ui.feature.springgala.AuditionRegistrationScreen
import com.fenvovel.mryq.ui.feature.springgala.SubVenueShowScreen
import com.fenvovel.mryq.ui.navigation.CommentNavigation
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.ui.navigation.navigateToActivityAlbum
import com.fenvovel.mryq.ui.navigation.navigateToUserSpace
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.fenvovel.mryq.ui.navigation.routes.ProfileRoutes
import kotlinx.coroutines.launch

/**
 * Meant to be called inside a NavHost builder. Every destination captures the same navController,
 * so each navigate and popBackStack acts on one back stack. Navigating with a plain string reaches
 * one of these screens only if the string matches one of the route patterns declared below.
 */
fun NavGraphBuilder.interestGraph(navController: NavHostController) {
    // The two lambdas are positional, so their order matters: the first navigates to the route it
    // receives and the second pops back.
    composable("interest_course") {
        InterestCourseScreen(
            { navController.navigate(it) },
            { navController.popBackStack() }
        )
    }

    composable("interest_course_list") {
        InterestCourseListScreen(
            { navController.navigate(it) },
            { navController.popBackStack() }
        )
    }

    composable("activity_recommendation") {
        ActivityRecommendationScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { navController.navigate(it) }
        )
    }

    // "create_fun_club" and "fun_club_page" show the same ClubScreen with the same two callbacks.
    composable("create_fun_club") {
        ClubScreen(
            { route -> navController.navigate(route) },
            { navController.popBackStack() }
        )
    }

    // A missing id becomes an empty string. onReedit does the same as onBack and only pops this
    // screen.
    composable("modify_activity/{id}") { backStackEntry ->
        val id = backStackEntry.arguments?.getString("id") ?: ""
        ModifyActivityScreen(
            activityId = id,
            onBack = { navController.popBackStack() },
            onReedit = { navController.popBackStack() }
        )
    }

    // Only the navigate callback is passed here, so ClubScreen's own default applies to its second
    // parameter on this route.
    composable("fun_club") {
        ClubScreen({ route -> navController.navigate(route) })
    }

    composable("fun_club_page") {
        ClubScreen(
            { route -> navController.navigate(route) },
            { navController.popBackStack() }
        )
    }

    composable("fun_club_detail/{title}") { backStackEntry ->
        val clubTitle = backStackEntry.arguments?.getString("title") ?: ""
        FunClubDetailScreen(
            clubTitle = clubTitle,
            onBack = { navController.popBackStack() }
        )
    }

    // Only id is a path segment. The openComments and highlightCommentId query arguments take
    // their types and defaults from CommentNavigation.navArguments, so a bare "activity_detail/42"
    // still matches this route.
    composable(
        route = "activity_detail/{id}?openComments={openComments}&highlightCommentId={highlightCommentId}",
        arguments = listOf(
            navArgument("id") { type = NavType.StringType }
        ) + CommentNavigation.navArguments
    ) { backStackEntry ->
        val activityId = backStackEntry.arguments?.getString("id").orEmpty()
        // The comparison with true turns a null bundle into false, so the comment sheet stays
        // closed unless it is asked for.
        val openCommentSheet = backStackEntry.arguments?.getBoolean("openComments") == true
        // A blank id is treated the same as no id. For example, highlightCommentId="" or " " gives
        // null, so no comment is highlighted.
        val highlightCommentId = backStackEntry.arguments?.getString("highlightCommentId")?.takeIf { it.isNotBlank() }
        ActivityDetailScreen(
            activityId = activityId,
            onBack = { navController.popBackStack() },
            onNavigate = { navController.navigate(it) },
            onActivityAlbum = { id, images ->
                navController.navigateToActivityAlbum(id, images)
            },
            initialShowCommentSheet = openCommentSheet,
            initialHighlightCommentId = highlightCommentId
        )
    }

    composable("course_detail/{id}") { backStackEntry ->
        val courseId = backStackEntry.arguments?.getString("id") ?: ""
        CourseDetailScreen(
            courseId = courseId,
            onBack = { navController.popBackStack() },
            onNavigate = { navController.navigate(it) }
        )
    }

    composable("club_detail/{id}") { backStackEntry ->
        val clubId = backStackEntry.arguments?.getString("id") ?: ""
        ClubDetailScreen(
            clubId = clubId,
            onBack = { navController.popBackStack() },
            onNavigate = { navController.navigate(it) }
        )
    }

    composable("premium_member") {
        PremiumMemberScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { navController.navigate(it) }
        )
    }

    composable("immersive_course") {
        ImmersiveCourseScreen(onBack = { navController.popBackStack() })
    }

    composable("audition_registration") {
        AuditionRegistrationScreen(onBack = { navController.popBackStack() })
    }

    composable("sub_venue_show") {
        SubVenueShowScreen(
            onBack = { navController.popBackStack() },
            onPrimaryAction = { navController.navigate("publish_evening_program") },
            onProgramClick = { program ->
                navController.navigate(InterestRoutes.communitySpringGalaDetail(program.id))
            }
        )
    }

    composable("registration_info/{activityId}/{type}") { backStackEntry ->
        val activityId = backStackEntry.arguments?.getString("activityId") ?: ""
        // When no type is given, it defaults to "activity", and the payment branch below depends
        // on that value.
        val type = backStackEntry.arguments?.getString("type") ?: "activity"
        RegistrationInfoScreen(
            activityId = activityId,
            contentType = type,
            onBack = { navController.popBackStack() },
            onJoinGroup = { groupId ->
                navController.navigate(Routes.groupChat(groupId)) {
                    // This removes the registration screen, and everything above it, before the
                    // group chat opens, so going back from the chat skips registration.
                    // launchSingleTop stops a second copy of the chat from stacking on top of the
                    // first.
                    popUpTo(InterestRoutes.registrationInfo(activityId, type)) { inclusive = true }
                    launchSingleTop = true
                }
            },
            onNavigateToPayment = { id, contentType ->
                if (contentType == "activity") {
                    navController.navigate(InterestRoutes.onlinePayment(id))
                } else {
                    navController.navigate(InterestRoutes.pendingPayment(id, contentType))
                }
            }
        )
    }

    composable("online_payment/{activityId}") { backStackEntry ->
        val activityId = backStackEntry.arguments?.getString("activityId") ?: ""
        ActivityOnlinePaymentScreen(
            activityId = activityId,
            onBack = { navController.popBackStack() },
            onPaymentSuccess = { paymentId, title, orderId, payMethod ->
                navController.navigate(InterestRoutes.activityOrder(activityId, paymentId, orderId, payMethod)) {
                    // Because inclusive is false, the activity detail screen stays on the stack
                    // while the registration and payment screens above it are removed. Going back
                    // from the order page therefore lands on the detail page.
                    popUpTo(InterestRoutes.activityDetail(activityId)) { inclusive = false }
                    launchSingleTop = true
                }
            }
        )
    }

    composable("pending_payment/{id}/{type}") { backStackEntry ->
        val id = backStackEntry.arguments?.getString("id") ?: ""
        val type = backStackEntry.arguments?.getString("type") ?: ""
        // The default of "" lets the flow start empty. When another screen later sets this key,
        // the flow emits and this destination recomposes with the new value.
        val savedAddressFlow = backStackEntry.savedStateHandle.getStateFlow("selected_address_json", "")
        val selAddrJson = savedAddressFlow.collectAsState().value
        // The result is keyed on the raw JSON string, so the parse runs again only when that
        // string changes and not on every recomposition.
        val selectedAddressItem = remember(selAddrJson) {
            if (selAddrJson.isNullOrBlank()) null else {
                try {
                    val gson = Gson()
                    // The stored value is percent-decoded first and then parsed into an
                    // AddressItem.
                    gson.fromJson(Uri.decode(selAddrJson), AddressItem::class.java)
                } catch (e: Throwable) {
                    null
                }
            }
        }
        PendingPaymentScreen(
            id = id,
            contentType = type,
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) },
            onPaymentSuccess = { paymentId, title ->
                val encodedTitle = Uri.encode(title)
                if (type == "activity") {
                    // This route fills in only the id and the payment id, so orderId and payMethod
                    // take their empty defaults on the order screen.
                    navController.navigate(InterestRoutes.activityOrder(id, paymentId)) {
                        // As with online payment, the detail page stays on the stack and the
                        // payment screens are cleared off it.
                        popUpTo(InterestRoutes.activityDetail(id)) { inclusive = false }
                        launchSingleTop = true
                    }
                } else {
                    // The title is percent-encoded because it fills a path segment, where a raw "/"
                    // would split the route. For example, "A/B C" becomes "A%2FB%20C". Navigation
                    // decodes it when the success route is read.
                    navController.navigate(InterestRoutes.activityPaymentSuccess(paymentId, encodedTitle, type, id))
                }
            },
            selectedAddress = selectedAddressItem,
            onClearSelectedAddress = {
                backStackEntry.savedStateHandle.remove<String>("selected_address_json")
            }
        )
    }

    // All four values are path segments, so each one must be non-empty for a navigate call to
    // match this route.
    composable("activity_payment_success/{paymentId}/{title}/{type}/{id}") { backStackEntry ->
        val paymentId = backStackEntry.arguments?.getString("paymentId") ?: ""
        // Navigation has already decoded the path argument, so it is used as is.
        val title = backStackEntry.arguments?.getString("title") ?: ""
        // The type chosen at pending payment decides, in onNavigate, which of the three follow-up
        // screens opens.
        val type = backStackEntry.arguments?.getString("type") ?: ""
        val id = backStackEntry.arguments?.getString("id") ?: ""
        PaymentSuccessScreen(
            paymentId = paymentId,
            title = title,
            type = type,
            id = id,
            onBack = { navController.popBackStack() },
            onNavigate = { targetId ->
                if (type == "course") {
                    // Course purchases open course study for the target id with a second argument
                    // of 0. Popping by the route pattern, with inclusive set, removes the success
                    // screen, so going back does not return to it.
                    navController.navigate(Routes.myCourseStudy(targetId, 0)) {
                        popUpTo("activity_payment_success/{paymentId}/{title}/{type}/{id}") { inclusive = true }
                    }
                } else if (type == "activity") {
                    // 活动支付成功：跳转到活动订单页
                    navController.navigate(InterestRoutes.activityOrder(targetId)) {
                        // An activity purchase opens the order page with only the id, so the
                        // payment fields arrive empty.
                        popUpTo("activity_payment_success/{paymentId}/{title}/{type}/{id}") { inclusive = true }
                    }
                } else {
                    // 普通商品：跳转到订单详情页
                    navController.navigate(ProfileRoutes.orderDetail(targetId, "待发货")) {
                        popUpTo("activity_payment_success/{paymentId}/{title}/{type}/{id}") { inclusive = true }
                    }
                }
            }
        )
    }

    // This bare route shows the order screen with an empty activity id, and it uses the screen's
    // own defaults for the other fields.
    composable("activity_order") {
        ActivityOrderScreen(
            activityId = "",
            onBack = { navController.popBackStack() }
        )
    }

    // All three query arguments default to "", so a caller may leave out any of them, as the
    // pending payment flow does.
    composable(
        route = "activity_order/{id}?paymentId={paymentId}&orderId={orderId}&payMethod={payMethod}",
        arguments = listOf(
            navArgument("id") { type = NavType.StringType },
            navArgument("paymentId") { type = NavType.StringType; defaultValue = "" },
            navArgument("orderId") { type = NavType.StringType; defaultValue = "" },
            navArgument("payMethod") { type = NavType.StringType; defaultValue = "" }
        )
    ) { backStackEntry ->
        val activityId = backStackEntry.arguments?.getString("id") ?: ""
        // Each optional value is passed through URLDecoder as UTF-8, which also turns a literal
        // "+" into a space. For example, "card+pay" arrives as "card pay". An absent value stays
        // "" because of the argument defaults.
        val paymentId = backStackEntry.arguments?.getString("paymentId")?.let {
            java.net.URLDecoder.decode(it, "UTF-8")
        } ?: ""
        val orderId = backStackEntry.arguments?.getString("orderId")?.let {
            java.net.URLDecoder.decode(it, "UTF-8")
        } ?: ""
        val payMethod = backStackEntry.arguments?.getString("payMethod")?.let {
            java.net.URLDecoder.decode(it, "UTF-8")
        } ?: ""
        ActivityOrderScreen(
            activityId = activityId,
            paymentId = paymentId,
            orderId = orderId,
            payMethod = payMethod,
            onBack = { navController.popBackStack() }
        )
    }

    composable("activity_scan_ticket/{id}") { backStackEntry ->
        val activityId = backStackEntry.arguments?.getString("id") ?: ""
        ActivityScanTicketScreen(
            activityId = activityId,
            onBack = { navController.popBackStack() }
        )
    }

    composable("activity_album/{id}") { backStackEntry ->
        val activityId = backStackEntry.arguments?.getString("id") ?: ""
        // 获取从活动详情页传递来的图片
        val themeImagesJson = backStackEntry.savedStateHandle.get<String>("activity_album_images")
        ActivityAlbumManageScreen(
            activityId = activityId,
            themeImagesJson = themeImagesJson,
            onBack = { navController.popBackStack() }
        )
    }

    composable("activity_album_view/{id}") { backStackEntry ->
        val activityId = backStackEntry.arguments?.getString("id") ?: ""
        ActivityAlbumViewScreen(
            activityId = activityId,
            onBack = { navController.popBackStack() }
        )
    }

    // This route and "course_comment" render the same screen. They differ only in the default
    // contentType they use when the argument is missing.
    composable("activity_comment/{id}/{contentType}") { backStackEntry ->
        val id = backStackEntry.arguments?.getString("id") ?: ""
        val contentType = backStackEntry.arguments?.getString("contentType") ?: "activity"
        ActivityCommentScreen(
            id = id,
            contentType = contentType,
            onBack = { navController.popBackStack() },
            onCommentAction = { commentId -> navController.navigate(InterestRoutes.publishComment(commentId, contentType)) }
        )
    }

    composable("course_comment/{id}/{contentType}") { backStackEntry ->
        val id = backStackEntry.arguments?.getString("id") ?: ""
        val contentType = backStackEntry.arguments?.getString("contentType") ?: "course"
        ActivityCommentScreen(
            id = id,
            contentType = contentType,
            onBack = { navController.popBackStack() },
            onCommentAction = { commentId -> navController.navigate(InterestRoutes.publishComment(commentId, contentType)) }
        )
    }

    composable("publish_comment/{id}/{contentType}") { backStackEntry ->
        val id = backStackEntry.arguments?.getString("id") ?: ""
        val contentType = backStackEntry.arguments?.getString("contentType") ?: "activity"
        // The scope is tied to this destination's composition. A submission still running when the
        // screen leaves composition is cancelled along with it.
        val scope = rememberCoroutineScope()
        val context = LocalContext.current
        // This flag guards against double submission: a second publish tap is ignored while one is
        // in flight. Because remember is used, the flag resets to false if the destination is
        // recreated.
        var isSubmitting by remember { mutableStateOf(false) }

        PublishCommentScreen(
            id = id,
            contentType = contentType,
            onBack = { navController.popBackStack() },
            onPublish = { content, images, location, tags, ratings, flag ->
                if (!isSubmitting) {
                    isSubmitting = true
                    scope.launch {
                        // The setter lambda lets submitComment clear isSubmitting itself, so until
                        // it does, further taps keep being ignored.
                        submitComment(contentType, id, ratings, tags, content, images, location, flag, context, navController, { isSubmitting = it })
                    }
                }
            }
        )
    }

    // This shares its path with the plain publish route but adds optional title, date and location
    // query arguments that default to null.
    composable(
        route = "publish_comment/{id}/{contentType}?title={title}&date={date}&location={location}",
        arguments = listOf(
            navArgument("title") { nullable = true; defaultValue = null },
            navArgument("date") { nullable = true; defaultValue = null },
            navArgument("location") { nullable = true; defaultValue = null }
        )
    ) { backStackEntry ->
        val id = backStackEntry.arguments?.getString("id") ?: ""
        val contentType = backStackEntry.arguments?.getString("contentType") ?: "activity"
        // Each value is URL-decoded, and a missing one becomes "". For example, a title of
        // "Spring%20Fair" arrives as "Spring Fair".
        val title = backStackEntry.arguments?.getString("title")?.let { java.net.URLDecoder.decode(it, "UTF-8") } ?: ""
        val date = backStackEntry.arguments?.getString("date")?.let { java.net.URLDecoder.decode(it, "UTF-8") } ?: ""
        val loc = backStackEntry.arguments?.getString("location")?.let { java.net.URLDecoder.decode(it, "UTF-8") } ?: ""
        val scope = rememberCoroutineScope()
        val context = LocalContext.current
        // This uses the same guard and submit path as the plain publish route. The only difference
        // is the item details passed to the screen.
        var isSubmitting by remember { mutableStateOf(false) }

        PublishCommentScreen(
            id = id,
            contentType = contentType,
            itemTitle = title,
            itemDate = date,
            itemLocation = loc,
            onBack = { navController.popBackStack() },
            onPublish = { content, images, location, tags, ratings, flag ->
                if (!isSubmitting) {
                    isSubmitting = true
                    scope.launch {
                        submitComment(contentType, id, ratings, tags, content, images, location, flag, context, navController, { isSubmitting = it })
                    }
                }
            }
        )
    }

    composable("follower_list") {
        FollowerListScreen(onBack = { navController.popBackStack() })
    }

    composable("like_list") {
        LikeListScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { navController.navigate(it) }
        )
    }

    composable("comment_list") {
        CommentListScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { navController.navigate(it) }
        )
    }

    composable("friend_request_list") {
        // The current Context is read during composition and captured, because navigateToUserSpace
        // needs it together with the user id.
        val context = LocalContext.current
        FriendRequestListScreen(
            onBack = { navController.popBackStack() },
            onUserClick = { userId -> navController.navigateToUserSpace(userId, context) }
        )
    }

}
