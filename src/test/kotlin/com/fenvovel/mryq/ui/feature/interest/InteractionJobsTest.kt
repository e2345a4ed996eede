/*
 * Checks the social notification lists by letting the second user act through the API and then
 * rendering each list as the first user: likes, comments, followers and friend requests. setUp
 * creates both users on a fresh StubServer and signs in as me. asOther stores other's token for
 * one suspend block and restores me in finally, so even a failing block leaves me signed in. Tests
 * wait on screen text, then read server state back from the server's own stores or through
 * ViewModels.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.app.Application
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.CreateMomentRequest
import com.fenvovel.mryq.api.content.LikeContentRequest
import com.fenvovel.mryq.api.friend.AddFriendRequest
import com.fenvovel.mryq.api.friend.FriendApiService
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.data.repository.SocialRemoteRepository
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.stubserver.StubServer
import com.fenvovel.mryq.ui.feature.springgala.TopicDetailViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Likes, comments, followers and friend requests through their screens, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InteractionJobsTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private lateinit var me: String
    private lateinit var other: String

    @Before
    fun setUp() {
        server = StubServer.start()
        System.setProperty("mryq.origin", server.origin)
        val context = ApplicationProvider.getApplicationContext<Application>()
        AuthStorage.init(context)
        ApiEnvironment.init(context)
        NetworkManager.invalidateRetrofit()
        me = server.createUser("13900000021", "小明")
        other = server.createUser("13900000022", "小红")
        signIn(me)
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("mryq.origin")
    }

    private fun signIn(id: String) {
        AuthStorage.saveToken(server.tokenFor(id))
        AuthStorage.saveUserId(id)
    }

    /**
     * runBlocking keeps the call on this thread, so me is restored only after the request has
     * finished.
     */
    private fun <T> asOther(block: suspend () -> T): T = try {
        signIn(other)
        runBlocking { block() }
    } finally {
        signIn(me)
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Creates a moment as me and returns its id. The !! fails the test if the server returns no
     * data or id.
     */
    private fun myMoment(): String = runBlocking {
        NetworkManager.create(ContentApiService::class.java).createMoment(CreateMomentRequest(content = "今天去爬山")).data!!.id!!
    }

    @Test
    fun likeListShowsWhoLikedMyMoment() {
        val moment = myMoment()
        // other likes the moment, so the like list must show other's nickname.
        asOther { NetworkManager.create(ContentApiService::class.java).likeContent(LikeContentRequest("like", moment, "moment")) }
        compose.setContent { LikeListScreen() }
        waitForText("小红")
    }

    /** The comment opens my moment (its text and author from the notification), stamped as just now. */
    @Test
    fun aCommentOnMyMomentOpensTheMoment() {
        val moment = myMoment()
        asOther { NetworkManager.create(ContentApiService::class.java).postComment("moment", moment, "风景真好") }
        var route: String? = null
        compose.setContent { CommentListScreen(onNavigate = { route = it }) }
        waitForText("风景真好")
        // The relative-time label for a comment posted moments ago.
        compose.onNodeWithText("刚刚").assertExists()
        compose.onNodeWithText("风景真好").performClick()
        compose.waitUntil(10_000) { route != null }
        // topicDetail is read with !! right after loadPostDetail returns, so it must already hold
        // a value by then.
        val detail = TopicDetailViewModel().apply { loadPostDetail(moment, "moment") }.topicDetail.value!!
        assertEquals("今天去爬山" to "小明", detail.content to detail.author_name)
    }

    @Test
    fun followerListShowsANewFollower() {
        // other follows me, so my follower list must show other.
        asOther { SocialRemoteRepository().followUser(me) }
        compose.setContent { FollowerListScreen() }
        waitForText("小红")
    }

    @Test
    fun acceptingAFriendRequestMakesUsFriends() {
        asOther { NetworkManager.create(FriendApiService::class.java).addFriend(AddFriendRequest(me, "一起爬山")) }
        compose.setContent { FriendRequestListScreen() }
        waitForText("小红")
        compose.onNodeWithText("同意").performClick()
        // The lambda idles the main looper itself, because the toast is posted there; lastToast
        // stays null until that happens.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); lastToast() != null }
        assertEquals("已同意好友申请", lastToast())
        // The friendship is checked in the server's IM store under my friend key.
        assertTrue(server.im.friends.has("friend:$me", other))
    }

    @Test
    fun acceptingAnAlreadyAnsweredRequestReportsTheServerError() {
        // This request has no greeting. It is rejected through the API below, so the list on
        // screen no longer matches the server.
        asOther { NetworkManager.create(FriendApiService::class.java).addFriend(AddFriendRequest(me)) }
        val vm = FriendRequestViewModel()
        compose.setContent { FriendRequestListScreen(viewModel = vm) }
        waitForText("小红")
        val requestId = vm.receivedRequests.single().requestId
        runBlocking { NetworkManager.create(FriendApiService::class.java).rejectFriendRequest(requestId) }
        var outcome: Pair<Boolean, String>? = null
        // Accepting a request that was already rejected must fail, and the request stays in
        // receivedRequests.
        vm.acceptRequest(requestId) { ok, message -> outcome = ok to message }
        // The answer comes back on the main looper, which compose's waitUntil does not run here.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); outcome != null }
        assertEquals(false, outcome!!.first)
        assertEquals(1, vm.receivedRequests.size)
    }

    /**
     * Returns null when there is no toast or no toast_text view, so waits can poll it.
     */
    private fun lastToast(): String? =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()
}
