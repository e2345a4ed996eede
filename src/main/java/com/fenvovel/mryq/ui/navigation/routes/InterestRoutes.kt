/*
 * Declares route names for interest courses, fun clubs, activities, comments, payments, albums and
 * spring gala pages, plus helpers that build the concrete route from path segments and query
 * parameters. Most path builders insert their arguments as they are. funClubDetail escapes its
 * title with Uri.encode, while the query builders use URLEncoder with UTF-8, which turns a space
 * into + rather than %20. The query builders return the bare path when every optional value is
 * blank. The detail helpers hand comment options to CommentNavigation.appendQuery.
 */
package com.fenvovel.mryq.ui.navigation.routes

import com.fenvovel.mryq.ui.navigation.CommentNavigation
import android.net.Uri
import java.net.URLEncoder

/**
 * 兴趣相关路由
 */
object InterestRoutes {
    const val INTEREST_COURSE_LIST = "interest_course_list"
    const val INTEREST_COURSE = "interest_course"
    const val IMMERSIVE_COURSE = "immersive_course"
    const val ACTIVITY_RECOMMENDATION = "activity_recommendation"
    
    // 趣味社团相关路由
    const val FUN_CLUB = "fun_club"
    const val FUN_CLUB_DETAIL = "fun_club_detail"

    /**
     * Uri.encode keeps a title containing spaces or a slash inside one path segment, so "a b"
     * becomes fun_club_detail/a%20b.
     */
    fun funClubDetail(title: String): String = "fun_club_detail/${Uri.encode(title)}"

    // 创建趣味社团页面
    const val CREATE_FUN_CLUB = "create_fun_club"
    
    // 朋友列表相关路由
    const val FRIEND_REQUEST_LIST = "friend_request_list"
    const val FOLLOWER_LIST = "follower_list"
    const val LIKE_LIST = "like_list"
    const val COMMENT_LIST = "comment_list"
    
    // 社团详情相关路由
    const val CLUB_DETAIL = "club_detail"

    fun clubDetail(id: String): String = "club_detail/$id"
    
    // 趣味社团页面
    const val FUN_CLUB_PAGE = "fun_club_page"
    const val REGISTRATION_INFO = "registration_info"
    const val ONLINE_PAYMENT = "online_payment"
    const val ACTIVITY_PAYMENT_SUCCESS = "activity_payment_success"

    /**
     * type defaults to activity, so registrationInfo("7") gives registration_info/7/activity.
     */
    fun registrationInfo(activityId: String, type: String = "activity"): String =
        "registration_info/$activityId/$type"

    fun onlinePayment(activityId: String): String = "online_payment/$activityId"

    fun pendingPayment(id: String, type: String): String = "pending_payment/$id/$type"

    /**
     * Empty defaults still leave their separators, so activityPaymentSuccess("p1", "T") gives
     * activity_payment_success/p1/T// with type and id as empty segments. The title is inserted
     * unencoded.
     */
    fun activityPaymentSuccess(paymentId: String, title: String, type: String = "", id: String = ""): String =
        "activity_payment_success/$paymentId/$title/$type/$id"

    const val ACTIVITY_COMMENT = "activity_comment"
    const val ACTIVITY_DETAIL = "activity_detail"
    const val COURSE_DETAIL = "course_detail"
    const val COURSE_COMMENT = "course_comment"
    const val PUBLISH_COMMENT = "publish_comment"

    /**
     * activityComment defaults contentType to activity and courseComment defaults it to course;
     * the value fills the last path segment.
     */
    fun activityComment(id: String, contentType: String = "activity"): String =
        "activity_comment/$id/$contentType"

    fun courseComment(id: String, contentType: String = "course"): String =
        "course_comment/$id/$contentType"

    /** 标题、日期、地点均为空时不附加查询参数 */
    fun publishComment(
        id: String,
        contentType: String = "activity",
        title: String? = null,
        date: String? = null,
        location: String? = null
    ): String {
        val base = "publish_comment/$id/$contentType"
        // Once any of the three has text, all three parameters are written. Null ones become empty
        // values and blank ones are encoded as they are, so title "A B" alone gives
        // ?title=A+B&date=&location=.
        if (title.isNullOrBlank() && date.isNullOrBlank() && location.isNullOrBlank()) {
            return base
        }
        return base + "?title=" + URLEncoder.encode(title.orEmpty(), "UTF-8") +
            "&date=" + URLEncoder.encode(date.orEmpty(), "UTF-8") +
            "&location=" + URLEncoder.encode(location.orEmpty(), "UTF-8")
    }

    const val ACTIVITY_ORDER = "activity_order"

    /** 支付信息均为空时不附加查询参数 */
    fun activityOrder(id: String, paymentId: String = "", orderId: String = "", payMethod: String = ""): String {
        // The same all-or-nothing rule applies, so activityOrder("5", payMethod = "wx") gives
        // activity_order/5?paymentId=&orderId=&payMethod=wx.
        if (paymentId.isBlank() && orderId.isBlank() && payMethod.isBlank()) {
            return "activity_order/$id"
        }
        return "activity_order/$id?paymentId=" + URLEncoder.encode(paymentId, "UTF-8") +
            "&orderId=" + URLEncoder.encode(orderId, "UTF-8") +
            "&payMethod=" + URLEncoder.encode(payMethod, "UTF-8")
    }

    const val ACTIVITY_SCAN_TICKET = "activity_scan_ticket"
    const val ACTIVITY_ALBUM = "activity_album"
    const val ACTIVITY_ALBUM_VIEW = "activity_album_view"

    fun activityScanTicket(id: String): String = "activity_scan_ticket/$id"

    fun activityAlbum(id: String): String = "activity_album/$id"

    fun activityAlbumView(id: String): String = "activity_album_view/$id"

    const val MODIFY_ACTIVITY = "modify_activity"

    fun modifyActivity(id: String): String = "modify_activity/$id"
    const val PUBLISH_ACTIVITY = "publish_activity"
    const val PUBLISH_ACTIVITY_FORM = "publish_activity_form"
    const val PUBLISH_ACTIVITY_GENERATING = "publish_activity_generating"
    const val SPRING_GALA_SCHEDULE_RULES = "spring_gala_schedule_rules"
    const val ACTIVITY_PREVIEW = "activity_preview"
    const val PREMIUM_MEMBER = "premium_member"
    
    // 分场相关路由
    const val SUB_VENUE_SHOW = "sub_venue_show"
    
    // 选点相关路由
    const val COMMON_LOCATIONS_MANAGE = "common_locations_manage"
    
    // 试镜报名相关路由
    const val AUDITION_REGISTRATION = "audition_registration"
    
    // 晚会预览相关路由
    const val EVENING_PROGRAM_PREVIEW = "evening_program_preview"
    const val COMMUNITY_SPRING_GALA = "community_spring_gala"
    /** 晚会节目详情 */
    const val COMMUNITY_SPRING_GALA_DETAIL = "community_spring_gala_detail"

    /**
     * The comment flags are not encoded here. They are passed with the path to
     * CommentNavigation.appendQuery, and its result is returned.
     */
    fun activityDetail(id: String, openComments: Boolean = false, highlightCommentId: String? = null): String =
        CommentNavigation.appendQuery("activity_detail/$id", openComments, highlightCommentId)

    fun courseDetail(id: String): String = "course_detail/$id"

    fun communitySpringGalaDetail(id: String, openComments: Boolean = false, highlightCommentId: String? = null): String =
        CommentNavigation.appendQuery("community_spring_gala_detail/$id", openComments, highlightCommentId)
}
