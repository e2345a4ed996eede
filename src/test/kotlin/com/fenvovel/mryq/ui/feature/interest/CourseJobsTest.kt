package com.fenvovel.mryq.ui.feature.interest

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.fenvovel.mryq.api.activity.ActivityApiService
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.stubserver.StubServer
import com.fenvovel.mryq.ui.feature.profile.MyCourseViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The course jobs through their ViewModels against the in-process stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CourseJobsTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start()
        System.setProperty("mryq.origin", server.origin)
        val context = ApplicationProvider.getApplicationContext<Application>()
        AuthStorage.init(context)
        ApiEnvironment.init(context)
        NetworkManager.invalidateRetrofit()
        val userId = server.createUser("13900001401")
        AuthStorage.saveToken(server.tokenFor(userId))
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("mryq.origin")
    }

    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun browseCoursesByCategory() {
        val home = InterestCourseViewModel()
        waitUntil("courses") { !home.isLoading && home.recommendedCourses.isNotEmpty() }
        assertEquals(3, home.recommendedCourses.size)

        val list = InterestCourseListViewModel()
        waitUntil("categories") { list.apiCategories.isNotEmpty() && !list.isRefreshing }
        list.selectCategory("音乐")
        waitUntil("music courses") { !list.isRefreshing && list.courses.isNotEmpty() }
        assertEquals(listOf("合唱发声练习"), list.courses.map { it.title })
    }

    @Test
    fun paidCoursePurchaseAnswersUnpaidAndPaidChaptersStayLocked() {
        val vm = CourseDetailViewModel()
        vm.fetchCourseDetail("c3")
        waitUntil("detail") { vm.course != null && !vm.isLoading }
        assertFalse(vm.course!!.is_purchased)

        val api = NetworkManager.create(ActivityApiService::class.java)
        val order = runBlocking { api.purchaseCourse("c3", mapOf("pay_method" to "alipay")) }
        assertEquals("unpaid", order.data.asJsonObject.get("status").asString)

        vm.fetchCourseDetail("c3")
        waitUntil("detail again") { !vm.isLoading }
        val course = vm.course!!
        assertFalse(course.is_purchased)
        // Chapter 1 is the free chapter; the others need the purchase.
        assertTrue(isChapterUnlocked(course, course.is_purchased, course.chapters!![0].is_free))
        assertFalse(isChapterUnlocked(course, course.is_purchased, course.chapters!![1].is_free))
    }

    @Test
    fun missingCourseSetsAnError() {
        val vm = CourseDetailViewModel()
        vm.fetchCourseDetail("nope")
        waitUntil("error") { vm.error != null }
        assertEquals(null, vm.course)
    }

    @Test
    fun immersiveFeedSwitchesCategory() {
        val vm = ImmersiveCourseViewModel()
        waitUntil("categories") { vm.apiCategories.isNotEmpty() && !vm.isLoadingEpisodes }
        vm.selectTab(1)
        waitUntil("second category") { vm.currentCourse?.course_id == "c2" && !vm.isLoadingEpisodes }
        assertEquals("合唱发声练习", vm.currentCourse!!.title)
    }

    @Test
    fun freeCourseClaimedShowsInMyCourses() {
        val api = NetworkManager.create(ActivityApiService::class.java)
        runBlocking { api.purchaseCourse("c1", mapOf("pay_method" to "alipay")) }
        val mine = MyCourseViewModel()
        waitUntil("my courses") { !mine.isRefreshing && mine.courses.isNotEmpty() }
        assertEquals(listOf("c1"), mine.courses.map { it.course_id })
    }
}
