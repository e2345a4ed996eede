/*
 * Tests the friends-circle tab (feed, messages and the nearby prompt) with its own StubServer
 * rather than StubBackend. setUp starts the server, points mryq.origin at it, initialises auth
 * storage and the API environment, rebuilds Retrofit, creates two users and signs in as the first.
 * Tests switch identity with signIn so that content, likes, follows and group membership come from
 * the other user, then sign back in before showing FriendsCircleScreen in a one-route NavHost and
 * waiting for the expected text. tearDown stops the server and clears the property.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.LocationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.CreateMomentRequest
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.api.content.LikeContentRequest
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.data.repository.SocialRemoteRepository
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.stubserver.StubServer
import com.fenvovel.mryq.ui.components.rememberFeedImagePreviewState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The friends-circle tab (feed, nearby, messages) through FriendsCircleScreen, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FriendsCircleJobsTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private lateinit var me: String
    private lateinit var other: String
    /**
     * A getter, so each use fetches the application context afresh.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        server = StubServer.start()
        System.setProperty("mryq.origin", server.origin)
        AuthStorage.init(app)
        ApiEnvironment.init(app)
        // Drops any Retrofit built for an earlier server so that calls go to this test's origin.
        NetworkManager.invalidateRetrofit()
        me = server.createUser("13900000031", "小明")
        other = server.createUser("13900000032", "小红")
        // Each test starts signed in as me unless it switches.
        signIn(me)
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("mryq.origin")
    }

    /**
     * Stores both the token the server issues for id and the id itself; tests call it to act as
     * either user.
     */
    private fun signIn(id: String) {
        AuthStorage.saveToken(server.tokenFor(id))
        AuthStorage.saveUserId(id)
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun showFriendsCircle() = compose.setContent {
        val nav = rememberNavController()
        NavHost(nav, startDestination = "friends_circle_home") {
            // Navigation requests go to this local controller, which has no other destinations.
            composable("friends_circle_home") { FriendsCircleScreen(it) { route -> nav.navigate(route) } }
        }
    }

    private fun enableLocation() {
        // Fine location granted and the service on; nearbyTabAsksForLocationWhenItIsOff skips this
        // and so sees the prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
    }

    @Test
    fun feedTabShowsAMomentNearby() {
        enableLocation()
        // The moment is posted as the other user, then identity switches back so that the feed has
        // to show someone else's post.
        signIn(other)
        runBlocking { NetworkManager.create(ContentApiService::class.java).createMoment(CreateMomentRequest(content = "湖边的晚霞")) }
        signIn(me)
        showFriendsCircle()
        compose.onNodeWithText("动态").performClick()
        waitForText("湖边的晚霞")
    }

    /** A feed card with a cover and no images, and no page to open (a course), shows the cover in the preview when tapped. */
    @Test
    fun courseCoverOpensInThePreview() {
        compose.setContent {
            // A course item with a cover and no images; the two false flags, four no-op callbacks
            // and a fresh preview state are passed by position.
            FriendsCircleFeedCard(FeedItemData(id = "c1", type = "course", title = "书法入门", cover = "http://127.0.0.1/c1.jpg"),
                false, false, {}, {}, {}, {}, rememberFeedImagePreviewState())
        }
        // Clicks the first clickable node. Exactly one dialog, the image preview, must exist
        // afterwards.
        compose.onAllNodes(hasClickAction())[0].performClick()
        compose.waitForIdle()
        assertEquals(1, compose.onAllNodes(isDialog()).fetchSemanticsNodes().size)
    }

    @Test
    fun messageTabListsMyGroupChats() {
        // The group is created directly in the server's IM store with the other user as owner, and
        // then me is added as a member.
        val groupId = server.im.createGroup("广场舞队", ownerId = other).get("group_id").asString
        server.im.join(groupId, me)
        showFriendsCircle()
        compose.onNodeWithText("消息").performClick()
        waitForText("广场舞队")
    }

    @Test
    fun messageTabListsWhoLikedMyMoment() {
        // The moment is posted as me; its id is what the other user then likes.
        val moment = runBlocking { NetworkManager.create(ContentApiService::class.java).createMoment(CreateMomentRequest(content = "今天去爬山")).data!!.id!! }
        signIn(other)
        runBlocking { NetworkManager.create(ContentApiService::class.java).likeContent(LikeContentRequest("like", moment, "moment")) }
        signIn(me)
        showFriendsCircle()
        compose.onNodeWithText("消息").performClick()
        // Likes are listed under the 互动 sub-tab, where the liker's name 小红 must appear.
        compose.onNodeWithText("互动").performClick()
        waitForText("小红")
    }

    @Test
    fun messageTabListsMyNewFollower() {
        signIn(other)
        // The other user follows me; the follow must show under the 新朋友 sub-tab.
        runBlocking { SocialRemoteRepository().followUser(me) }
        signIn(me)
        showFriendsCircle()
        compose.onNodeWithText("消息").performClick()
        compose.onNodeWithText("新朋友").performClick()
        waitForText("小红")
    }

    @Test
    fun nearbyTabAsksForLocationWhenItIsOff() {
        showFriendsCircle()
        // No enableLocation here, so the tab shows its location prompt.
        waitForText("开启定位后，可以看到附近趣友或活动")
    }
}
