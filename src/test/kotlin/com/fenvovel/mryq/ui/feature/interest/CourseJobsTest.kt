/*
 * Covers the interest-course feature against a StubServer that setUp starts for each test with one
 * signed-in user: browsing by category, course detail and chapter locking, checkout, the immersive
 * feed, my courses and the premium page. The compose rule runs on a StandardTestDispatcher, so its
 * coroutines run only as the test waits or idles. UI waits use awaitUntil, and ViewModel waits use
 * this file's waitUntil. Some tests check what the server stored by calling ActivityApiService
 * directly. The Config qualifiers fix one screen size for every test.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.app.Application
import android.os.Looper
import android.widget.TextView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.activity.ActivityApiService
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.stubserver.StubServer
import com.fenvovel.mryq.ui.feature.order.PendingPaymentScreen
import com.fenvovel.mryq.ui.feature.profile.MyCourseStudyScreen
import com.fenvovel.mryq.ui.feature.profile.MyCourseScreen
import java.time.Duration
import com.fenvovel.mryq.ui.feature.login.awaitUntil
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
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
import org.robolectric.shadows.ShadowToast

/** The course jobs through their screens and ViewModels against the in-process stand-in server. */
// The checkout toasts after its request: its coroutine runs on the main thread, as in the app (StandardTestDispatcher).
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h900dp")
class CourseJobsTest {
    @get:Rule
    val compose = createComposeRule(StandardTestDispatcher())

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // As StubBackend: no call or session an earlier test left behind.
        NetworkManager.getOkHttpClient().dispatcher.cancelAll()
        server = StubServer.start()
        System.setProperty("mryq.origin", server.origin)
        val context = ApplicationProvider.getApplicationContext<Application>()
        AuthStorage.init(context)
        AuthStorage.clearAll()
        ApiEnvironment.init(context)
        NetworkManager.invalidateRetrofit()
        // Only the token is stored for this user; saveUserId is not called here.
        val userId = server.createUser("13900001401")
        AuthStorage.saveToken(server.tokenFor(userId))
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("mryq.origin")
    }

    /**
     * Unlike a plain idle, idleFor advances the main looper's clock by 10 ms each round, so posts
     * delayed by up to that much come due as well.
     */
    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    @Test
    fun browseCoursesByCategory() {
        compose.setContent { InterestCourseScreen() }
        // Listed twice: among the hot courses and the recommended ones.
        compose.awaitUntil { compose.onAllNodesWithText("八段锦精讲").fetchSemanticsNodes().size == 2 }

        // The list opens on its default category 健康养生, the catalogue's first, with its courses.
        val list = InterestCourseListViewModel()
        // This ViewModel is built apart from the screen and loads on construction. The wait needs
        // categories, a finished refresh and a non-empty course list.
        waitUntil("categories") { list.apiCategories.isNotEmpty() && !list.isRefreshing && list.courses.isNotEmpty() }
        assertEquals("健康养生" to listOf("八段锦精讲"), list.apiCategories.first() to list.courses.map { it.title })
        // selectCategory takes the category name as the server lists it.
        list.selectCategory("音乐")
        waitUntil("music courses") { !list.isRefreshing && list.courses.isNotEmpty() }
        assertEquals(listOf("合唱发声练习"), list.courses.map { it.title })
    }

    @Test
    fun paidCourseBuyGoesToCheckoutStaysUnpaidAndLocked() {
        val routes = mutableListOf<String>()
        compose.setContent { CourseDetailScreen(courseId = "c3", onNavigate = { routes += it }) }
        compose.awaitUntil { compose.onAllNodesWithText("课程目录").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("课程目录").performClick()
        // Lets the chapter list compose after the tab click, before the locked labels are counted.
        compose.waitForIdle()
        // Chapter 1 is the free chapter; 2 and 3 need the purchase.
        assertEquals(2, compose.onAllNodesWithText("购买后解锁").fetchSemanticsNodes().size)
        // Buy only navigates. The single route carries the course id and the content type for the
        // pending-payment screen.
        compose.onNodeWithText("购买").performClick()
        assertEquals(listOf("pending_payment/c3/course"), routes)

        val api = NetworkManager.create(ActivityApiService::class.java)
        // An order placed through the API stays unpaid, and the course detail read afterwards
        // still reports it not purchased.
        val order = runBlocking { api.purchaseCourse("c3", mapOf("pay_method" to "alipay")) }
        assertEquals("unpaid", order.data!!.asJsonObject.get("status").asString)
        val course = runBlocking { api.getInterestCourseDetail("c3") }.data!!
        assertFalse(course.is_purchased)
        // With the purchase flag false, chapter index 1 (not free) is locked and index 0 (free) is
        // open.
        assertFalse(isChapterUnlocked(course, course.is_purchased, course.chapters!![1].is_free))
        assertTrue(isChapterUnlocked(course, course.is_purchased, course.chapters!![0].is_free))
    }

    @Test
    fun missingCourseSetsAnError() {
        val vm = CourseDetailViewModel()
        // An id the server does not know must set error and leave course null.
        vm.fetchCourseDetail("nope")
        waitUntil("error") { vm.error != null }
        assertEquals(null, vm.course)
    }

    @Test
    fun immersiveFeedSwitchesCategory() {
        val vm = ImmersiveCourseViewModel()
        waitUntil("categories") { vm.apiCategories.isNotEmpty() && !vm.isLoadingEpisodes }
        vm.selectTab(2)
        // The wait keys on the course id changing to c2, because isLoadingEpisodes is already
        // false before the switch.
        waitUntil("second category") { vm.currentCourse?.course_id == "c2" && !vm.isLoadingEpisodes }
        assertEquals("合唱发声练习", vm.currentCourse!!.title)
    }

    @Test
    fun freeCourseClaimedShowsInMyCourses() {
        // back is Compose state, so setting it from onBack recomposes the content into
        // MyCourseScreen.
        var back by mutableStateOf(false)
        compose.setContent { if (back) MyCourseScreen() else PendingPaymentScreen(id = "c1", contentType = "course", onBack = { back = true }) }
        compose.awaitUntil { compose.onAllNodesWithText("毛笔字入门").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("购买").performClick()
        // The enrolment needs no order: the checkout closes, and my courses list the course.
        compose.awaitUntil { back }
        // The same title, now listed by MyCourseScreen.
        compose.awaitUntil { compose.onAllNodesWithText("毛笔字入门").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun studyPageRefusesALockedChapter() {
        compose.setContent { MyCourseStudyScreen(courseId = "c3") }
        compose.awaitUntil { compose.onAllNodesWithText("2.第2讲").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("视频 | 600").assertExists()
        // A locked chapter only shows a toast. The current-lesson label checked below stays on
        // lesson 1.
        compose.onNodeWithText("2.第2讲").performClick()
        assertEquals("该章节暂未解锁，请先购买", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_text)!!.text.toString())
        compose.onNodeWithText("当前学习: 第1课", substring = true).assertExists()
    }

    @Test
    fun premiumMembershipPurchaseIsSwitchedOff() {
        val routes = mutableListOf<String>()
        compose.setContent { PremiumMemberScreen(onNavigate = { routes += it }) }
        // The button must neither navigate nor start a purchase; it only shows a toast.
        compose.onNodeWithText("立即开通").performClick()
        assertTrue(routes.isEmpty())
        val toast = ShadowToast.getLatestToast()
        assertNotNull(toast)
        // The toast uses a custom view, so its text is read from the toast_text view.
        assertEquals("会员权益未开放，暂不支持购买", toast.view!!.findViewById<TextView>(R.id.toast_text)!!.text.toString())
    }
}
