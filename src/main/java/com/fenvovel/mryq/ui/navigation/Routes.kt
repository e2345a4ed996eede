/*
 * Gathers the app's navigation route strings and route-building functions in one object. Screens
 * that take no arguments are named by plain constants. Most builder functions pass their arguments
 * to CommonRoutes, InterestRoutes, ProfileRoutes, SocialRoutes or MessageRoutes, so callers use
 * this single object while the path formats are defined in those helpers. A few builders put
 * together a path here by adding an id to a fixed prefix. The two spring gala video builders check
 * their input and return null rather than a route, so their callers must handle a missing route.
 */
package com.fenvovel.mryq.ui.navigation

import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.ui.navigation.routes.CommonRoutes
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.fenvovel.mryq.ui.navigation.routes.MessageRoutes
import com.fenvovel.mryq.ui.navigation.routes.ProfileRoutes
import com.fenvovel.mryq.ui.navigation.routes.SocialRoutes

object Routes {
    const val LOGIN = "login"
    const val REGISTRATION_INFO = "registration_info"
    const val HOME = "home"
    const val NEWHOME = "new_home"
    const val VIDEO = "video"
    const val SPACE = "space"
    const val FRIENDS_CIRCLE_HOME = "friends_circle_home"
    const val PROFILE = "profile"
    const val SOCIAL_TAB = "social_tab"
    const val SEARCH = "search"
    const val SMART_PUBLISH = "smart_publish"
    const val TOPIC_SQUARE = "topic_square"
    const val TOPIC_DISCUSS = "topic_discuss"
    const val TOPIC_DETAIL = "topic_detail"
    const val TOPIC_POST = "topic_post"
    const val FRIEND_SEARCH = "friend_search"
    const val PUBLISH_DYNAMIC = "publish_dynamic"
    const val PUBLISH_TOPIC = "publish_topic"
    const val PUBLISH_ACTIVITY = "publish_activity"
    const val PUBLISH_ACTIVITY_FORM = "publish_activity_form"
    const val PUBLISH_ACTIVITY_GENERATING = "publish_activity_generating"
    const val PUBLISH_EVENING_PROGRAM = "publish_evening_program"
    const val ACTIVITY_COMMENT = "activity_comment"
    const val PUBLISH_COMMENT = "publish_comment"
    const val MY_FUN_CLUB = "my_fun_club"
    const val FUN_CLUB = "fun_club"
    const val AGENT_CONVERSATION = "agent_conversation"
    const val WEBVIEW = "webview"
    const val EDIT_PROFILE = "edit_profile"
    const val ACTIVITY_DETAIL = "activity_detail"
    const val ACTIVITY_ALBUM = "activity_album"
    const val ACTIVITY_ALBUM_VIEW = "activity_album_view"
    const val AUDITION_REGISTRATION = "audition_registration"
    const val HOME_CAMERA = "home_camera"
    const val CREATE_FUN_CLUB = "create_fun_club"
    const val FUN_CLUB_DETAIL = "fun_club_detail"
    const val FUN_CLUB_PAGE = "fun_club_page"
    const val INTEREST_TAB = "interest_tab"
    const val INTEREST_COURSE = "interest_course"
    const val INTEREST_COURSE_LIST = "interest_course_list"
    const val COURSE_DETAIL = "course_detail"
    const val MY_COURSE_STUDY = "my_course_study"
    const val MY_COURSE = "my_course"
    const val ONLINE_PAYMENT = "online_payment"
    const val POINTS_MALL = "points_mall"
    const val MY_POINTS = "my_points"
    const val MALL_HOME = "mall_home"
    const val MALL_SEARCH = "mall_search"
    const val IMMERSIVE_COURSE = "immersive_course"
    const val MALL_PRODUCT_DETAIL = "mall_product_detail"
    const val MALL_ONE_CLICK_FORWARD = "mall_one_click_forward"
    const val MALL_FORWARD_HISTORY = "mall_forward_history"
    const val PREMIUM_MEMBER = "premium_member"
    const val GROUP_LIST = "group_list"
    const val CHAT_DEMO = "chat_demo"
    const val CHAT_MEMBERS_DEMO = "chat_members_demo"
    const val MEMBER_MANAGEMENT = "member_management"
    const val MY_FRIENDS = "my_friends"
    const val INTELLIGENT_AGENT = "intelligent_agent"
    const val CUSTOMER_SERVICE = "customer_service"
    /**
     * Unlike the other constants, this is a pattern with query placeholders for targetType and
     * targetId, not a route you can navigate to directly. The concrete string comes from report(),
     * which passes both values to ProfileRoutes.
     */
    const val REPORT = "report?targetType={targetType}&targetId={targetId}"
    const val FEEDBACK = "feedback"
    const val SETTINGS = "settings"
    const val VERSION_UPDATE = "version_update"
    const val USER_AGREEMENT = "user_agreement"
    const val PRIVACY_POLICY = "privacy_policy"
    const val ABOUT_US = "about_us"
    const val WITHDRAW_RECORD = "withdraw_record"
    const val RECHARGE_RECORD = "recharge_record"
    const val REAL_NAME_VERIFY = "real_name_verify"
    const val APPLY_PARTNER = "apply_partner"
    const val SIGN_IN = "sign_in"
    const val PUBLISH_BUSINESS_ORDER = "publish_business_order"
    const val MY_FAVORITES = "my_favorites"
    const val MY_WALLET = "my_wallet"
    const val MY_ORDERS = "my_orders"
    const val EDIT_FUN_CLUB = "edit_fun_club"
    const val MODIFY_ACTIVITY = "modify_activity"
    const val RELEASE_PROGRAM = "release_program"
    const val MY_COUPONS = "my_coupons"
    const val REMINDER_SETTINGS = "reminder_settings"
    const val COMMON_LOCATIONS_MANAGE = "common_locations_manage"
    const val SUB_VENUE_SHOW = "sub_venue_show"
    const val MY_SPRING_GALA_PROGRAMS = "my_spring_gala_programs"
    const val COMMUNITY_SPRING_GALA = "community_spring_gala"
    const val COMMUNITY_SPRING_GALA_DETAIL = "community_spring_gala_detail"
    const val SPRING_GALA_SCHEDULE_RULES = "spring_gala_schedule_rules"

    const val MY_TOPIC = "my_topic"

    const val ACTIVITY_RECOMMENDATION = "activity_recommendation"
    const val ACTIVITY_ORDER = "activity_order"
    const val ACTIVITY_PAYMENT_SUCCESS = "activity_payment_success"

    /**
     * These wrappers only forward to the grouped route helpers. The default values declared here,
     * such as contentType "activity", are what callers get when they leave an argument out, and
     * they are passed on explicitly.
     */
    fun activityAlbum(id: String) = InterestRoutes.activityAlbum(id)
    fun activityAlbumView(id: String) = InterestRoutes.activityAlbumView(id)
    fun activityComment(id: String, contentType: String = "activity") = InterestRoutes.activityComment(id, contentType)
    fun topicSquareRoute(showBack: Boolean = false) = SocialRoutes.topicSquare(showBack)
    fun topicDiscussRoute() = SocialRoutes.topicDiscuss()
    fun publishComment(id: String, contentType: String = "activity", title: String? = null, date: String? = null, location: String? = null) =
        InterestRoutes.publishComment(id, contentType, title, date, location)
    fun registrationInfo(activityId: String, type: String = "activity") = InterestRoutes.registrationInfo(activityId, type)
    fun report(targetType: String, targetId: String) = ProfileRoutes.report(targetType, targetId)
    fun myCourseStudy(courseId: String, progress: Int = 0) = ProfileRoutes.myCourseStudy(courseId, progress)
    fun videoFeedTab(feedTab: Int = 2) = CommonRoutes.videoFeedTab(feedTab)
    fun groupChat(groupId: String, joined: Boolean = false, groupName: String? = null) = MessageRoutes.groupChat(groupId, joined, groupName)
    fun groupMembers(groupId: String) = MessageRoutes.groupMembers(groupId)

    /**
     * The create functions return the bare constants, so these publish screens are reached without
     * any arguments.
     */
    fun dynamicCreate() = PUBLISH_DYNAMIC

    fun topicCreate() = PUBLISH_TOPIC
    fun activityCreate() = PUBLISH_ACTIVITY
    fun eveningProgramCreate() = PUBLISH_EVENING_PROGRAM
    fun businessOrderCreate() = PUBLISH_BUSINESS_ORDER
    fun funClubCreate() = CREATE_FUN_CLUB
    fun smartPublishCreate() = SMART_PUBLISH
    fun funClubDetail(title: String) = InterestRoutes.funClubDetail(title)
    fun communitySpringGalaDetail(
        id: String,
        openComments: Boolean = false,
        highlightCommentId: String? = null,
    ) = InterestRoutes.communitySpringGalaDetail(id, openComments, highlightCommentId)

    /**
     * 生成沉浸式视频播放路由；缺少播放地址或节目 ID 时返回 null。
     */
    fun springGalaProgramVideo(program: ProgramItem): String? {
        // A null video_url becomes an empty string after trim and orEmpty, so the blank check
        // below covers null, empty and whitespace-only input alike. For example, video_url "  "
        // trims to "" and the function returns null without building a route. The trimmed values
        // are the ones passed on, so surrounding whitespace never reaches the route.
        val videoUrl = program.video_url?.trim().orEmpty()
        val programId = program.id.trim()
        if (videoUrl.isBlank() || programId.isBlank()) return null
        return CommonRoutes.springGalaProgramVideo(videoUrl, programId)
    }

    /**
     * This is the same validation as springGalaProgramVideo, but the result comes from a different
     * CommonRoutes builder. The two checks have to be changed together to keep the same rules for
     * null and blank input.
     */
    fun mySpringGalaWorksVideo(program: ProgramItem): String? {
        val videoUrl = program.video_url?.trim().orEmpty()
        val programId = program.id.trim()
        if (videoUrl.isBlank() || programId.isBlank()) return null
        return CommonRoutes.mySpringGalaWorksVideo(videoUrl, programId)
    }
    fun topicDetail(id: String) = SocialRoutes.topicDetail(id)
    /**
     * The base path comes from SocialRoutes.topicPost, which receives only id and contentType.
     * CommentNavigation.appendQuery then adds the comment flags. activityDetail differs here: it
     * hands openComments and highlightCommentId straight to InterestRoutes.
     */
    fun topicPost(id: String, contentType: String? = null, openComments: Boolean = false, highlightCommentId: String? = null) =
        CommentNavigation.appendQuery(SocialRoutes.topicPost(id, contentType), openComments, highlightCommentId)

    fun web(url: String, title: String? = null) = CommonRoutes.web(url, title)
    fun activityDetail(id: String, openComments: Boolean = false, highlightCommentId: String? = null) =
        InterestRoutes.activityDetail(id, openComments, highlightCommentId)
    fun courseDetail(id: String) = InterestRoutes.courseDetail(id)
    /**
     * The path is built here rather than in a helper. For example, id 42 gives
     * "mall_product_detail/42". The prefix is a literal copy of the constant's text, so renaming
     * MALL_PRODUCT_DETAIL does not change this string. mallOneClickForward follows the same
     * pattern.
     */
    fun mallProductDetail(id: Int) = "mall_product_detail/$id"
    fun mallOneClickForward(id: Int) = "mall_one_click_forward/$id"
    fun mallForwardHistory() = MALL_FORWARD_HISTORY
    /**
     * memberManagement and updateAnnouncement add clubId to a literal prefix.
     * "update_announcement" has no matching constant in this object.
     */
    fun memberManagement(clubId: String) = "member_management/$clubId"
    fun updateAnnouncement(clubId: String) = "update_announcement/$clubId"
    /**
     * The id is nullable and is passed on unchanged, so ProfileRoutes.space decides what a null id
     * produces.
     */
    fun space(id: String?) = ProfileRoutes.space(id)
    fun myFansAndFollows(tab: Int) = ProfileRoutes.myFansAndFollows(tab)
    /**
     * When no tab is given, tab 1 is passed to SocialRoutes.friendsCircle.
     */
    fun friendsCircle(tab: Int = 1) = SocialRoutes.friendsCircle(tab)

    /** 底部导航各 Tab 的路由 */
    val bottomTabs = listOf(HOME, NEWHOME, FRIENDS_CIRCLE_HOME, PROFILE)
}
