/*
 * The whole app runs from a MainActivity launch: accounts, activities, a purchase, a collection,
 * follows, a friendship and a group are seeded on StubBackend, then the 我的 tab is opened. Each hub
 * entry is then checked to open a page showing its seeded item. The backend rule is outer (order
 * 0), so it wraps the compose rule, whose StandardTestDispatcher keeps the main clock paused until
 * it is advanced. opens() always returns to the hub before the next entry, so the entries can be
 * visited in any order. Only the last entry, 我的消息, is left open.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.fenvovel.mryq.MainActivity
import com.fenvovel.mryq.api.activity.ActivityApiService
import com.fenvovel.mryq.api.activity.CreateActivityRequest
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.ui.feature.login.StubBackend
import com.fenvovel.mryq.ui.feature.login.awaitUntil
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 我的 from the start: its stats row, function grid and invite card open their pages. */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfileHubTest {
    @get:Rule(order = 0) val backend = StubBackend()
    @get:Rule(order = 1) val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Assigned only once seeding is done; close() releases the activity after each test.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun close() = scenario.close()

    /**
     * Substring matching lets a label still match when the page shows it inside longer text, such
     * as a name followed by a count.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Taps [entry] on 我的, waits for [text] on the page it opens, and comes back. */
    private fun opens(entry: String, text: String) {
        compose.onNodeWithText(entry).performClick()
        // Requiring the invite-code label to be gone proves the hub was replaced by the new page.
        // Without it, a nickname that also appears on the hub could satisfy the wait before
        // navigation happened.
        compose.awaitUntil { !shown("填写邀请码") && shown(text) }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Waiting for the hub again keeps the next opens() call from tapping while the previous
        // page is still on screen.
        compose.awaitUntil { shown("填写邀请码") }
    }

    /**
     * Created on first use, which is inside the test body, after both rules have run.
     */
    private val api by lazy { NetworkManager.create(ActivityApiService::class.java) }

    /**
     * Creates an activity as whichever user's token is currently saved and returns the activity_id
     * from the response's data object. The !! fails the test if the response carries no data.
     */
    private fun host(title: String) = runBlocking { api.createActivity(CreateActivityRequest(title = title, description = "",
        start_time = "2030-05-01 08:00:00", end_time = "2030-05-01 10:00:00")) }.data!!.asJsonObject.get("activity_id").asString

    @Test
    fun hubEntriesOpenTheirPages() {
        val server = backend.server
        val fan = server.createUser("13900000002", "小红")
        val followed = server.createUser("13900000003", "小刚")
        // With the fan's token saved, the next host() call creates the hike as the fan. It
        // therefore belongs to the fan and reaches my pages only through the collect below.
        AuthStorage.saveToken(server.tokenFor(fan))
        val hike = host("湖边徒步")
        // From here on, API calls act as me, so 周末骑行 is my own activity for 我的活动.
        val me = backend.signIn("13900000001")
        host("周末骑行")
        runBlocking {
            // Buys course c1 as me. The 我的课程 check later expects that page to show 毛笔字入门.
            api.purchaseCourse("c1", mapOf("pay_method" to "alipay"))
            api.collectContent(mapOf("content_type" to "activity", "content_id" to hike))
        }
        server.accounts.follows.mark("follow:$me", fan, true)
        server.accounts.follows.mark("follow:$followed", me, true)
        server.im.friends.mark("friend:$me", fan, true)
        server.im.join(server.im.createGroup("广场舞队", ownerId = fan).get("group_id").asString, me)
        AuthStorage.setHasAgreedPrivacyPolicy(true)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Advances the paused main clock 2,500 ms so work the launch schedules by time finishes
        // before the tab is tapped.
        compose.mainClock.advanceTimeBy(2_500)
        compose.onNodeWithText("我的").performClick()
        compose.awaitUntil { shown("填写邀请码") }

        opens("粉丝", "小红")
        opens("关注", "小刚")
        opens("我的活动", "周末骑行")
        opens("活动群聊", "广场舞队")
        opens("我的课程", "毛笔字入门")
        opens("我的趣友", "小红")
        opens("我的收藏", "湖边徒步")
        compose.onNodeWithText("我的消息").performClick()
        compose.awaitUntil { !shown("填写邀请码") && shown("广场舞队") }
    }
}
