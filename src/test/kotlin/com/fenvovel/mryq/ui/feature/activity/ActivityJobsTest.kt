/*
 * Drives the activity features through their ViewModels and screens against a StubServer started
 * for each test. setUp cancels any calls still on NetworkManager's OkHttp client, starts the
 * server, points mryq.origin at it, clears stored auth and rebuilds Retrofit. Tests create users
 * with signIn, publish activities as one user and act on them as another. ViewModel results are
 * posted to the main looper, so waitUntil idles that looper in a ten-second loop, while
 * waitForText uses the compose rule's own wait. tearDown stops the server and clears the property.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.fenvovel.mryq.api.activity.CreateActivityRequest
import com.fenvovel.mryq.api.activity.CreateActivityReviewRequest
import com.fenvovel.mryq.api.channel.CreateChannelRequest
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.CreateSpringFestivalProgramRequest
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.data.repository.ChannelRemoteRepository
import com.fenvovel.mryq.model.SquareData
import com.fenvovel.mryq.model.toFeedItems
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.stubserver.StubServer
import com.fenvovel.mryq.ui.navigation.AppNavGraph
import com.fenvovel.mryq.ui.navigation.routes.PublishRoutes
import com.fenvovel.mryq.ui.feature.home.HomeViewModel
import com.fenvovel.mryq.ui.feature.home.details.ActivityDetailViewModel
import com.fenvovel.mryq.ui.feature.profile.ActivityViewModel
import com.fenvovel.mryq.wechat.WeChatAuth
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The activity jobs through their ViewModels against the in-process stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h900dp")
class ActivityJobsTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private lateinit var context: Application

    @Before
    fun setUp() {
        // As StubBackend: no call or session an earlier test left behind.
        NetworkManager.getOkHttpClient().dispatcher.cancelAll()
        server = StubServer.start()
        System.setProperty("mryq.origin", server.origin)
        context = ApplicationProvider.getApplicationContext()
        AuthStorage.init(context)
        // clearAll runs after init so that a token saved by an earlier test cannot sign this one
        // in.
        AuthStorage.clearAll()
        ApiEnvironment.init(context)
        // Retrofit is rebuilt after the origin is set, so requests reach this test's server.
        NetworkManager.invalidateRetrofit()
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("mryq.origin")
    }

    /**
     * Creates a fresh user for the phone and stores only its token; the user id is returned to the
     * caller, not saved.
     */
    private fun signIn(phone: String): String {
        val userId = server.createUser(phone)
        AuthStorage.saveToken(server.tokenFor(userId))
        return userId
    }

    /** Publishes an activity as the signed-in user and returns its id. */
    private fun publish(title: String, fee: Double = 0.0, day: String = "2030-05-01"): String = runBlocking {
        // Start and end are 10:00 and 12:00 on day. The 2030 default puts an activity in the
        // future, so the my-activities tests can tell it apart from one on a 2020 day.
        val r = ActivityRemoteRepository().createActivity(CreateActivityRequest(title = title, description = "$title 简介", fee = fee,
            start_time = "$day 10:00:00", end_time = "$day 12:00:00"))
        (r as NetworkResult.Success).data!!.asJsonObject.get("activity_id").asString
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Checks cond, runs the queued main-looper work and sleeps 10 ms, again and again, so that
     * ViewModel callbacks posted to the looper can land. After ten seconds it fails and names the
     * awaited step.
     */
    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The interest tab as the app's graph starts it. */
    private fun showInterestTab(): NavHostController {
        lateinit var nav: NavHostController
        // nav is assigned during composition; the caller only uses it after later waits.
        compose.setContent { nav = rememberNavController(); AppNavGraph(nav, startDestination = "interest_tab") }
        return nav
    }

    @Test
    fun interestTabShowsOthersSquareItemsAndOpensOne() {
        signIn("13900000001")
        publish("周末书法交流")
        publish("公园太极拳")
        // A second user opens the tab, so the two activities appear as someone else's square
        // items.
        signIn("13900000023")
        showInterestTab()
        waitForText("周末书法交流")
        waitForText("公园太极拳")
        compose.onNodeWithText("公园太极拳").performClick()
        // Clicking a card opens its detail page, which shows the 立即报名 button.
        waitForText("立即报名")
    }

    /** The square: a gala video's text is not read as a date, and a page of generic rows serializes whole. */
    @Test
    fun squareVideoShowsNoDateAndAGenericPageSerializes() {
        signIn("13900000031")
        runBlocking { NetworkManager.create(ContentApiService::class.java).createSpringFestivalProgram(
            CreateSpringFestivalProgramRequest(title = "舞狮", description = "喜庆 热闹", category = "dance", video_url = "http://127.0.0.1/v/2.mp4")) }
        // Built outside any composition and refreshed by hand; waitUntil pumps the main looper
        // until the program shows up in squareFeedItems.
        val home = HomeViewModel().apply { refreshSquareFeed() }
        waitUntil("the square") { home.squareFeedItems.any { it.title == "舞狮" } }
        // The video's description must not be turned into a date subtitle; an empty subtitle is
        // expected.
        assertEquals("", home.squareFeedItems.single { it.title == "舞狮" }.subtitle)

        val page = SquareData(list = listOf(JsonParser.parseString("""{"id":"m1","type":"topic","title":"晨练打卡"}""").asJsonObject))
        // The page holds a raw Gson JsonObject row and goes through Java serialization; the copy
        // must map to the same feed items as the original.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(page) } }.toByteArray()
        val copy = ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() } as SquareData
        assertEquals(page.toFeedItems(), copy.toFeedItems())
    }

    @Test
    fun channelSwitchReloadsAndTheGalaChannelLeadsToPublishing() {
        signIn("13900000024")
        publish("合唱排练")
        runBlocking { NetworkManager.create(ContentApiService::class.java).createSpringFestivalProgram(
            CreateSpringFestivalProgramRequest(title = "舞龙表演", description = "热闹", category = "dance", video_url = "http://127.0.0.1/v/1.mp4")) }
        signIn("13900000025")
        // The channel is created under the name 体育|13, but the tab clicked below is labelled 体育
        // alone.
        runBlocking { ChannelRemoteRepository().createChannel(CreateChannelRequest(name = "体育|13")) }
        val nav = showInterestTab()
        waitForText("合唱排练")
        compose.onNodeWithText("体育").performClick()
        // The new channel has no content, so its empty text appears, which shows the switch
        // reloaded rather than keeping the earlier list.
        waitForText("兴趣圈频道暂无内容")
        compose.onNodeWithText("社区春晚").performClick()
        waitForText("舞龙表演")
        compose.onNodeWithText("我要上传节目").performClick()
        // The upload button on the 社区春晚 channel must navigate to the evening-program publishing
        // route, checked on the controller returned by showInterestTab.
        compose.waitUntil(10_000) { nav.currentDestination?.route == PublishRoutes.PUBLISH_EVENING_PROGRAM }
    }

    @Test
    fun detailThenRegisterJoinsTheGroup() {
        signIn("13900000002")
        val id = publish("公园太极")
        signIn("13900000003")
        val vm = ActivityDetailViewModel()
        vm.fetchActivityDetail(id)
        // The detail has to be loaded first so that vm.activity exists before registering.
        waitUntil("detail") { vm.activity != null }
        assertFalse(vm.activity!!.is_registered)

        var result: Triple<Boolean, String, String?>? = null
        // The callback gets success, a message and a group id. A non-null group id and
        // is_registered turning true together show that registering joined the group.
        vm.registerActivity(id) { ok, msg, group -> result = Triple(ok, msg, group) }
        waitUntil("register") { result != null }
        assertTrue(result!!.first)
        assertNotNull(result!!.third)
        assertTrue(vm.activity!!.is_registered)
    }

    @Test
    fun registeringForAMissingActivityFails() {
        signIn("13900000004")
        var result: Triple<Boolean, String, String?>? = null
        // An unknown id: the callback still fires, with ok false.
        ActivityDetailViewModel().registerActivity("nope") { ok, msg, group -> result = Triple(ok, msg, group) }
        waitUntil("register") { result != null }
        assertFalse(result!!.first)
    }

    @Test
    fun paidActivityOpensAlipayAndStaysUnpaid() {
        signIn("13900000005")
        val id = publish("摄影外拍", fee = 30.0)
        signIn("13900000006")
        val vm = ActivityOnlinePaymentViewModel()
        vm.fetchActivity(id)
        waitUntil("activity") { vm.activity != null }
        // Alipay is chosen explicitly. pay must answer OpenAlipay carrying a pay URL and the order
        // id.
        vm.selectedPayment = "alipay"
        var event: ActivityOnlinePayEvent? = null
        vm.pay(id) { event = it }
        waitUntil("pay event") { event != null }
        val open = event as ActivityOnlinePayEvent.OpenAlipay
        assertTrue(open.payUrl.isNotBlank())

        // The order page reads the order back: billing has not paid it.
        val order = ActivityOrderViewModel()
        // The order page loads from the activity id, the order id and the pay method; paidAt stays
        // blank because nothing completed the payment.
        order.load(id, orderId = open.orderId, payMethod = "alipay")
        waitUntil("order") { !order.isLoading && order.paymentInfo != null && order.activity != null }
        assertEquals(open.orderId, order.paymentInfo!!.orderNo)
        assertTrue(order.paymentInfo!!.paidAt.isNullOrBlank())
    }

    @Test
    fun wechatPayIsRejectedWithoutARequest() {
        val vm = ActivityOnlinePaymentViewModel()
        var event: ActivityOnlinePayEvent? = null
        // No sign-in and no payment method chosen: the event is checked right away without any
        // wait, so pay answers WechatUnavailable synchronously.
        vm.pay("any") { event = it }
        assertEquals(ActivityOnlinePayEvent.WechatUnavailable, event)
    }

    @Test
    fun organizerUploadsAlbumPhotos() {
        signIn("13900000007")
        val id = publish("合唱排练")
        val uri = Uri.parse("content://media/external/images/media/7")
        // The shadow content resolver returns these four bytes when the URI is opened by the
        // upload.
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3, 4)))
        val vm = ActivityAlbumViewModel()
        var result: Pair<Boolean, String>? = null
        vm.uploadPhotos(id, listOf(uri), context) { ok, msg -> result = ok to msg }
        waitUntil("upload") { result != null }
        // The message is the assertion text, so a failure reports it.
        assertTrue(result!!.second, result!!.first)
        assertEquals(1, vm.photos.size)
    }

    @Test
    fun reviewsShowWithTheirSummary() {
        signIn("13900000008")
        val id = publish("登山")
        val userId = signIn("13900000009")
        runBlocking {
            // The reviewer registers first; reviewWithoutJoiningIsRefused shows that a review
            // without registering is refused.
            ActivityRemoteRepository().registerActivity(id)
            ActivityRemoteRepository().postActivityReview(id, CreateActivityReviewRequest(5, 4, 3, listOf("氛围好"), content = "很开心"))
        }
        val vm = ActivityCommentViewModel()
        vm.loadComments(id, "activity")
        waitUntil("reviews") { !vm.isLoading && vm.comments.isNotEmpty() }
        assertEquals("很开心", vm.comments.first().content)
        assertEquals(1, vm.reviewSummary.totalCount)
        assertEquals("氛围好", vm.reviewSummary.tags.first().name)
        // Mood 5, fun 4 and value 3 give avgTotal (5+4+3)/3 = 4, followed by the three single
        // averages in that order.
        assertEquals(listOf(4f, 5f, 4f, 3f), with(vm.reviewSummary) { listOf(avgTotal, avgMood, avgFun, avgValue) })
        assertTrue(userId.isNotEmpty())
        // The detail's 评价 row reads the activity's review count and average.
        val detail = ActivityDetailViewModel()
        detail.fetchActivityDetail(id)
        waitUntil("detail") { detail.activity != null }
        // review_avg_score is a string with one decimal place: 4.0 for the single review.
        assertEquals(1 to "4.0", detail.activity!!.review_count to detail.activity!!.review_avg_score)
    }

    @Test
    fun myActivitiesTabsFilterOnTheActivitysTimes() {
        signIn("13900000018")
        publish("明年的太极")
        publish("去年的合唱", day = "2020-05-01")
        val vm = ActivityViewModel()
        for ((filter, title) in listOf("not_started" to "明年的太极", "ended" to "去年的合唱")) {
            // Waits out the running refresh (it holds its flag 500 ms), which would drop the next one.
            waitUntil("refresh") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); !vm.isRefreshing }
            // Exactly one activity must remain: the 2030 one for not_started, the 2020 one for
            // ended.
            vm.setFilter(filter)
            waitUntil(filter) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); !vm.isRefreshing && vm.activities.size == 1 }
            assertEquals(title, vm.activities.single().title)
        }
    }

    /** A tab chosen while the first list is still loading is loaded once that refresh ends. */
    @Test
    fun myActivitiesTabChosenDuringTheFirstLoadIsApplied() {
        signIn("13900000020")
        publish("明年的太极")
        publish("去年的合唱", day = "2020-05-01")
        val vm = ActivityViewModel()
        // Set right after construction, while the first refresh is still running; the list must
        // still end up holding only the ended activity.
        vm.setFilter("ended")
        waitUntil("ended") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); !vm.isRefreshing && vm.activities.size == 1 }
        assertEquals("去年的合唱", vm.activities.single().title)
    }

    /** The share sheet's WeChat targets run the served SDK, which finds no WeChat app. */
    @Test
    fun sharingToWeChatWithoutWeChatSaysItIsNotInstalled() {
        signIn("13900000019")
        val id = publish("湖边写生")
        // The share sheet's WeChat path runs with no WeChat app installed here, so it returns
        // Failed with the not-installed message.
        val result = runBlocking { ShareCoordinator.shareActivity(context, id) }
        assertEquals(WeChatAuth.StartResult.Failed("未安装微信"), result)
    }

    @Test
    fun reviewWithoutJoiningIsRefused() = runBlocking {
        signIn("13900000010")
        val id = publish("读书会")
        signIn("13900000011")
        // A second user who has not registered posts the review.
        val r = ActivityRemoteRepository().postActivityReview(id, CreateActivityReviewRequest(5, 5, 5, content = "好"))
        assertTrue(r is NetworkResult.Error)
    }

    @Test
    fun organizerEditsTheActivity() {
        signIn("13900000012")
        val id = publish("舞蹈课")
        val vm = ModifyActivityViewModel()
        vm.fetchActivityDetail(id)
        waitUntil("detail") { vm.activityDetail != null }
        var result: Pair<Boolean, String>? = null
        // Only the title and description are sent; the reload below waits until the detail shows
        // the new title.
        vm.updateActivity(id, CreateActivityRequest(title = "广场舞课", description = "改了")) { ok, msg -> result = ok to msg }
        waitUntil("update") { result != null }
        assertTrue(result!!.second, result!!.first)
        vm.fetchActivityDetail(id)
        waitUntil("reload") { vm.activityDetail?.title == "广场舞课" }
    }

    @Test
    fun detailOfAMissingActivityShowsTheEmptyState() {
        signIn("13900000015")
        // An id the server does not know: the screen has to show its empty state.
        compose.setContent { ActivityDetailScreen(activityId = "nope", onBack = {}, onNavigate = {}) }
        waitForText("暂无活动")
    }

    @Test
    fun balancePaymentStaysUnpaidAndOffersARetry() {
        signIn("13900000016")
        val id = publish("古琴雅集", fee = 50.0)
        signIn("13900000017")
        var paid = false
        // paid flips only if onPaymentSuccess fires; it has to stay false.
        compose.setContent { ActivityOnlinePaymentScreen(activityId = id, onPaymentSuccess = { _, _, _, _ -> paid = true }) }
        // The 50.0 fee is shown as ¥ 50.00 once the screen has loaded the activity.
        waitForText("¥ 50.00")
        compose.onNodeWithText("余额支付").performClick()
        compose.onNodeWithText("立即支付").performClick()
        // Balance payment does not complete, so the screen offers 重新支付 (a retry).
        waitForText("重新支付")
        assertFalse(paid)
    }

    @Test
    fun reviewNeedsATagAndFiveCharacters() {
        compose.setContent { PublishCommentScreen() }
        // The text is five characters long, yet with no tag the publish button stays disabled;
        // choosing the 活动不错 tag enables it.
        compose.onNode(hasSetTextAction()).performTextInput("很好玩啊啊")
        compose.onNode(hasText("发布评论") and hasClickAction()).assertIsNotEnabled()
        compose.onNodeWithText("活动不错").performClick()
        compose.onNode(hasText("发布评论") and hasClickAction()).assertIsEnabled()
    }
}
