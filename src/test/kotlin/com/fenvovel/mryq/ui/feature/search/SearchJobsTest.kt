/*
 * Tests the keyword search and friend search screens against a StubServer that each test starts
 * and reaches through the mryq.origin property. A test that needs an account calls signIn, which
 * creates a user on the server and saves that user's token and id, so later requests act as that
 * user. The screen tests type into the single text field, press the search button, and poll the
 * node tree for up to 10 seconds for the expected text. The blank-keyword test calls
 * SearchViewModel directly.
 */
package com.fenvovel.mryq.ui.feature.search

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fenvovel.mryq.api.activity.CreateActivityRequest
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Search and find-friends through their screens against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchJobsTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // No user is signed in here. A test that needs one calls signIn itself, so it can first
        // create other users without making them the current one.
        server = StubServer.start()
        System.setProperty("mryq.origin", server.origin)
        val context = ApplicationProvider.getApplicationContext<Application>()
        AuthStorage.init(context)
        ApiEnvironment.init(context)
        NetworkManager.invalidateRetrofit()
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("mryq.origin")
    }

    private fun signIn(phone: String, nickname: String): String {
        val userId = server.createUser(phone, nickname)
        AuthStorage.saveToken(server.tokenFor(userId))
        AuthStorage.saveUserId(userId)
        return userId
    }

    /**
     * Matches by substring, and fails with a timeout if no node carries the text within 10
     * seconds.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun searchFindsActivitiesByKeyword() {
        signIn("13900002001", "书友")
        runBlocking {
            // Both activities are created by the signed-in user before the screen opens, so only
            // the keyword decides the result. Only the first title contains 书法.
            ActivityRemoteRepository().createActivity(CreateActivityRequest(title = "周末书法交流", description = "写字"))
            ActivityRemoteRepository().createActivity(CreateActivityRequest(title = "广场舞大赛", description = "跳舞"))
        }
        compose.setContent { SearchScreen(onBack = {}) }
        compose.onNode(hasSetTextAction()).performTextInput("书法")
        compose.onNodeWithText("搜索").performClick()
        waitForText("周末书法交流")
        // The title that does not match must be absent, which shows the results are filtered and
        // not just loaded.
        compose.onNodeWithText("广场舞大赛").assertDoesNotExist()
    }

    @Test
    fun blankKeywordClearsResultsWithoutRequest() {
        val vm = SearchViewModel()
        // Checked right after the call, so a blank keyword must clear the list and leave isLoading
        // false synchronously.
        vm.search("   ", 0)
        assertTrue(vm.feedItems.isEmpty() && !vm.isLoading)
    }

    @Test
    fun findFriendAndSendRequest() {
        // This user is created before signIn, so it is the one found, and the searcher is a
        // different account.
        server.createUser("13900002002", "书法老张")
        signIn("13900002003", "我")
        compose.setContent { FriendSearchScreen(onBack = {}, onNavigate = {}) }
        compose.onNode(hasSetTextAction()).performTextInput("老张")
        compose.onNodeWithText("搜索").performClick()
        waitForText("书法老张")
        compose.onNodeWithText("加好友").performClick()
        // Waits for the status text that follows the add-friend click.
        waitForText("已申请")
    }

    @Test
    fun friendSearchShowsNoResultForUnknownName() {
        signIn("13900002004", "我")
        compose.setContent { FriendSearchScreen(onBack = {}, onNavigate = {}) }
        compose.onNode(hasSetTextAction()).performTextInput("不存在的人")
        compose.onNodeWithText("搜索").performClick()
        waitForText("没有找到相关用户")
    }
}
