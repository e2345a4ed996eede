/*
 * Defines navigation route strings for the profile and settings screens, plus builders that add
 * path segments or query values to some of them. Route names are plain constants. Each builder
 * joins a constant with caller values. Some values go through Uri.encode so reserved characters
 * stay inside one segment, and others are inserted as given.
 */
package com.fenvovel.mryq.ui.navigation.routes

import android.net.Uri
import com.fenvovel.mryq.ui.navigation.NativeRouteGuard

/**
 * 个人页 / 设置 路由
 */
object ProfileRoutes {
    const val PROFILE = "profile"
    /**
     * Pattern with named query placeholders; report() produces the same shape with real, encoded
     * values.
     */
    const val REPORT = "report?targetType={targetType}&targetId={targetId}"
    const val SETTINGS = "settings"
    const val APPLY_PARTNER = "apply_partner"
    const val SPACE = "space"
    const val MY_FRIENDS = "my_friends"
    const val ORDER_DETAIL = "order_detail"
    const val PRODUCT_DETAIL = "product_detail"
    const val MY_COURSE = "my_course"
    const val MY_FAVORITES = "my_favorites"
    const val MY_POINTS = "my_points"
    const val MY_WALLET = "my_wallet"
    const val RECHARGE_RECORD = "recharge_record"
    const val WITHDRAW_RECORD = "withdraw_record"
    const val POINTS_MALL = "points_mall"
    const val MY_ORDERS = "my_orders"
    const val MY_COUPONS = "my_coupons"
    const val EDIT_PROFILE = "edit_profile"
    const val MY_FUN_CLUB = "my_fun_club"
    const val EDIT_FUN_CLUB = "edit_fun_club"
    const val MEMBER_MANAGEMENT = "member_management"
    const val REAL_NAME_VERIFY = "real_name_verify"
    const val CUSTOMER_SERVICE_PHONE = "10000000000"
    const val FEEDBACK = "feedback"
    const val CUSTOMER_SERVICE = "customer_service"
    const val REMINDER_SETTINGS = "reminder_settings"
    const val ACCOUNT_SECURITY = "account_security"
    const val BLACKLIST = "blacklist"
    const val ACCOUNT_CANCELLATION = "account_cancellation"
    const val VERSION_UPDATE = "version_update"
    const val UPDATE_ANNOUNCEMENT = "update_announcement"
    const val ABOUT_US = "about_us"
    const val USER_AGREEMENT = "user_agreement"
    const val PRIVACY_POLICY = "privacy_policy"
    /**
     * Full web addresses, not route names.
     */
    const val USER_AGREEMENT_URL = "https://app.example/user-agreement-android.html"
    const val PRIVACY_POLICY_URL = "https://app.example/privacy-policy-android.html"
    const val SHIPPING_ADDRESS = "shipping_address"
    const val ADD_SHIPPING_ADDRESS = "add_shipping_address"
    const val MY_COURSE_STUDY = "my_course_study"
    const val MY_SPRING_GALA_PROGRAMS = "my_spring_gala_programs"
    const val MY_ACTIVITY = "my_activity"
    const val MY_FANS_AND_FOLLOWS = "my_fans_and_follows"
    const val SIGN_IN = "sign_in"

    /**
     * Both values are trimmed before encoding, so " 42 " becomes "42"; blank input still yields a
     * route with empty parameters.
     */
    fun report(targetType: String, targetId: String): String =
        "report?targetType=${Uri.encode(targetType.trim())}&targetId=${Uri.encode(targetId.trim())}"

    /**
     * Returns null when NativeRouteGuard.normalizeRouteId returns null, so callers must handle a
     * missing route; otherwise the normalized value becomes one encoded segment after "space/".
     */
    fun space(id: String?): String? {
        val value = NativeRouteGuard.normalizeRouteId(id) ?: return null
        return "$SPACE/${Uri.encode(value)}"
    }

    /**
     * tab is written as a plain number with no range check.
     */
    fun myFansAndFollows(tab: Int): String = "$MY_FANS_AND_FOLLOWS/$tab"

    /**
     * 订单状态（0=全部 1=待付款 2=待发货 3=待收货 4=售后），0 及其他值返回不带状态的路由。
     */
    fun myOrders(status: Int = 0): String = when (status) {
        // For example, status 3 gives "my_orders/shipping", while 7 falls to the bare route.
        1 -> "$MY_ORDERS/pending"
        2 -> "$MY_ORDERS/paid"
        3 -> "$MY_ORDERS/shipping"
        4 -> "$MY_ORDERS/refunded"
        else -> MY_ORDERS
    }

    /**
     * orderId goes in unencoded, so it must not contain "/" or "?"; only status is encoded.
     */
    fun orderDetail(orderId: String, status: String): String =
        "$ORDER_DETAIL/$orderId/${Uri.encode(status)}"

    fun productDetail(productId: String): String =
        "${PRODUCT_DETAIL}/$productId"

    /**
     * progress defaults to 0; myCourseStudy("c1", 40) gives "my_course_study/c1/40".
     */
    fun myCourseStudy(courseId: String, progress: Int = 0): String =
        "$MY_COURSE_STUDY/$courseId/$progress"
}
