/*
 * Each test starts a fresh StubServer, publishes its origin in the mryq.origin system property,
 * re-initialises AuthStorage and ApiEnvironment, and calls invalidateRetrofit. It then creates two
 * users and signs in as the first. Tests seed data through the app's API services or repositories,
 * acting as either user via asOther, then drive a screen or a view model and check either the
 * rendered text or the server's stores. Screens are awaited with compose.waitUntil; view models
 * used outside composition are awaited with waitFor, which also advances the main looper. tearDown
 * stops the server and clears the property.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.app.Application
import android.os.Looper
import android.widget.TextView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.activity.CreateActivityRequest
import com.fenvovel.mryq.api.club.ClubApiService
import com.fenvovel.mryq.api.content.CollectRequest
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.CreateMomentRequest
import com.fenvovel.mryq.api.content.CreateSpringFestivalProgramRequest
import com.fenvovel.mryq.api.content.CreateTopicRequest
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.data.repository.SocialRemoteRepository
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.stubserver.StubServer
import com.fenvovel.mryq.stubserver.str
import com.fenvovel.mryq.ui.feature.club.ClubScreen
import com.fenvovel.mryq.ui.feature.profile.model.MemberManagementViewModel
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
import java.time.Duration

/** The profile jobs through their own screens and view models, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProfileJobsTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private lateinit var me: String
    private lateinit var other: String

    @Before
    fun setUp() {
        server = StubServer.start()
        // The property is set before the init calls and before invalidateRetrofit, so all three
        // run with this test's server origin in place.
        System.setProperty("mryq.origin", server.origin)
        val context = ApplicationProvider.getApplicationContext<Application>()
        AuthStorage.init(context)
        ApiEnvironment.init(context)
        NetworkManager.invalidateRetrofit()
        me = server.createUser("13900000001", "小明")
        other = server.createUser("13900000002", "小红")
        signIn(me)
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("mryq.origin")
    }

    /**
     * Saves both the token and the user id, so code that reads either one sees the same user.
     */
    private fun signIn(id: String) {
        AuthStorage.saveToken(server.tokenFor(id))
        AuthStorage.saveUserId(id)
    }

    /** Runs [block] as the other user, then signs back in as me. */
    private fun <T> asOther(block: suspend () -> T): T = try {
        signIn(other)
        runBlocking { block() }
    } finally {
        signIn(me)
    }

    /**
     * Waits up to 10 s for at least one node whose text contains the given text.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount(text) > 0 }

    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().size

    /**
     * Polls every 10 ms for up to 10 s, and check throws IllegalStateException("timed out") once
     * the deadline passes. Each round idles the main looper and then sleeps, so both main-thread
     * callbacks and work on other threads can progress.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Advances the paused main looper's clock too, so delays on the main dispatcher end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /**
     * Reads the text of the latest toast's view through R.id.toast_text. The result is null when
     * no toast was shown or that view has no such TextView.
     */
    private fun lastToast(): String? =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()

    @Test
    fun editProfileSavesTheNickname() {
        compose.setContent { EditProfileScreen() }
        waitForText("13900000001")
        // Targets the field currently showing my nickname and replaces its whole text, rather than
        // appending to it.
        compose.onNodeWithText("小明").performTextReplacement("老明")
        // The form scrolls and clips, so the button is scrolled into view before the tap.
        compose.onNodeWithText("保存").performScrollTo().performClick()
        // Checks the server's stored user record, not the screen, so the save is only counted once
        // it reached the server.
        compose.waitUntil(10_000) { server.accounts.user(me)?.get("nickname")?.asString == "老明" }
    }

    @Test
    fun fansTabListsAFollower() {
        // The other user follows me, so my fans tab should list them.
        asOther { SocialRemoteRepository().followUser(me) }
        compose.setContent { MyFansAndFollowsScreen() }
        waitForText("小红")
    }

    @Test
    fun spaceShowsAUsersMomentsAndLikesOne() {
        // Created as the other user; data is the created moment, and its id is what gets liked
        // below.
        val moment = asOther { NetworkManager.create(ContentApiService::class.java).createMoment(CreateMomentRequest(content = "今天去爬山")).data }
        val vm = SpaceViewModel()
        vm.fetchUserFeed(other)
        waitFor { vm.userFeed.isNotEmpty() }
        assertEquals("今天去爬山", vm.userFeed.single().content)
        var liked: Boolean? = null
        // The callback's first argument is the success flag. Waiting for liked to be non-null
        // waits for either outcome, and the refetch then shows whether the server counted the like
        // (like_count 1).
        vm.toggleLike("moment", moment.id!!, isLiked = false) { ok, _ -> liked = ok }
        waitFor { liked != null }
        vm.fetchUserFeed(other)
        waitFor { vm.userFeed.firstOrNull()?.like_count == 1 }
    }

    @Test
    fun spaceActivitiesTabListsTheUsersActivities() {
        asOther { ActivityRemoteRepository().createActivity(CreateActivityRequest(title = "湖边徒步", description = "周末", start_time = "2030-05-01 08:00:00", end_time = "2030-05-01 10:00:00")) }
        compose.setContent { SpaceScreen(userId = other) }
        compose.onNodeWithText("活动").performClick()
        waitForText("湖边徒步")
    }

    @Test
    fun reportSendsAComplaint() {
        compose.setContent { ReportScreen(targetType = "user", targetId = other) }
        compose.onNode(hasSetTextAction()).performTextInput("发广告")
        compose.onNodeWithText("提交举报").performClick()
        // The wait matches on the complaint's content. single() then also asserts that exactly one
        // complaint was stored, and that it targets the other user.
        compose.waitUntil(10_000) { server.accounts.complaints.all().any { it.get("content")?.asString == "发广告" } }
        assertEquals(other, server.accounts.complaints.all().single().get("targetId").asString)
    }

    @Test
    fun reportWithoutTextSendsNothing() {
        compose.setContent { ReportScreen(targetType = "user", targetId = other) }
        compose.onNodeWithText("提交举报").performClick()
        // The empty-text refusal happens without a server round trip, so idling compose is enough
        // before reading the toast.
        compose.waitForIdle()
        assertEquals("请输入要举报的问题", lastToast())
        assertTrue(server.accounts.complaints.all().isEmpty())
    }

    @Test
    fun myFriendsListsAFriend() {
        // Puts the other user in my friend set directly on the server.
        server.im.friends.mark("friend:$me", other, true)
        compose.setContent { MyFriendsScreen() }
        waitForText("小红")
    }

    @Test
    fun friendsRefreshFailureShowsTheError() {
        // The server is stopped before the view model is built, so its refresh can only fail. The
        // expected end state is: no longer refreshing, refreshError set, no friends, hasMore
        // false.
        server.shutdown()
        val vm = MyFriendsViewModel()
        waitFor { !vm.isRefreshing && vm.refreshError != null }
        assertTrue(vm.friends.isEmpty())
        assertEquals(false, vm.hasMore)
    }

    @Test
    fun myFavoritesListsACollectedMoment() {
        val moment = asOther { NetworkManager.create(ContentApiService::class.java).createMoment(CreateMomentRequest(content = "湖边的日落")).data }
        // Collected by me, while the moment belongs to the other user, so it shows under my
        // favourites' 动态 tab.
        runBlocking { NetworkManager.create(ContentApiService::class.java).collect(CollectRequest("moment", moment.id!!)) }
        compose.setContent { MyFavoritesScreen() }
        compose.onNodeWithText("动态").performClick()
        waitForText("湖边的日落")
    }

    @Test
    fun spaceFollowsLikesAndBlocksAUser() {
        val moment = asOther { NetworkManager.create(ContentApiService::class.java).createMoment(CreateMomentRequest(content = "今天去爬山")).data }
        compose.setContent { SpaceScreen(userId = other) }
        waitForText("今天去爬山")
        compose.onNodeWithText("关注").performClick()
        // Tapping 关注 on the other user's space should add me to follow:<other>, the set of their
        // followers.
        compose.waitUntil(10_000) { server.accounts.follows.has("follow:$other", me) }
        likeAndUnlikeOnTheCard(moment.id!!)
        // The block dialog's confirm runs this in the screen's own coroutine scope.
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Calls addToBlacklist directly, with an empty callback and fresh states, as the screen's
        // block confirm would. runBlocking returns only after the call ends, so the blacklist
        // check that follows needs no wait.
        runBlocking { addToBlacklist(context, {}, mutableStateOf(false), NetworkManager.create(UserApiService::class.java), other, mutableStateOf(true)) }
        assertTrue(server.accounts.blacklist.has("black:$me", other))
    }

    @Test
    fun spaceTopicLikeShowsOnItsCard() {
        asOther { NetworkManager.create(ContentApiService::class.java).createTopic(CreateTopicRequest(title = "聊聊太极", content = "一起练", tag_id = "t1")) }
        compose.setContent { SpaceScreen(userId = other) }
        compose.onNodeWithText("话题").performClick()
        waitForText("聊聊太极")
        // The topic's id is taken from the server's only stored topic, since createTopic's
        // response is not kept.
        likeAndUnlikeOnTheCard(server.content.topics.all().single().str("id"))
    }

    /** Likes, then unlikes, the last card's item: its like count (the third-last count on the page) and the server follow. */
    private fun likeAndUnlikeOnTheCard(id: String) {
        val counts = { compose.onAllNodes(androidx.compose.ui.test.hasText("", substring = true)).let { all ->
            all.fetchSemanticsNodes().mapIndexedNotNull { i, n -> n.config[SemanticsProperties.Text].joinToString("").takeIf { it.toIntOrNull() != null }?.let { all[i] to it } }
        } }
        // Two rounds: tap to like, then expect 1 on the card and the key present on the server;
        // tap again, then expect 0 and the key gone.
        for ((tap, shown) in listOf(true to "1", false to "0")) {
            counts().run { get(size - 3) }.first.performClick()
            compose.waitUntil(10_000) { counts().run { get(size - 3) }.second == shown && server.content.likes.has("like:topic:$id", me) == tap }
        }
    }

    @Test
    fun mySpringGalaProgramsListsCreatedAndJoined() {
        val api = NetworkManager.create(ContentApiService::class.java)
        runBlocking { api.createSpringFestivalProgram(CreateSpringFestivalProgramRequest(title = "我的合唱", description = "", category = "song", video_url = "http://v/1.mp4")) }
        val theirs = asOther { api.createSpringFestivalProgram(CreateSpringFestivalProgramRequest(title = "广场舞", description = "", category = "dance", video_url = "http://v/2.mp4")).data }
        runBlocking { api.voteSpringFestivalProgram(theirs.id) }
        compose.setContent { MySpringGalaProgramsScreen() }
        waitForText("我的合唱")
        compose.onNodeWithText("认证码", substring = true).assertExists()
        compose.onNodeWithText("我参演的").performClick()
        waitForText("广场舞")
    }

    @Test
    fun clubOwnerRemovesAMember() {
        // The club is owned by me, and the other user joins it. Removing them must clear the
        // server's membership first, and then drop their name from the list.
        val club = server.createClub(me, "太极晨练队")
        asOther { NetworkManager.create(ClubApiService::class.java).joinClub(club) }
        compose.setContent { MemberManagementScreen(clubId = club) }
        waitForText("小红")
        compose.onNodeWithText("移除").performClick()
        compose.onNodeWithText("确认").performClick()
        compose.waitUntil(10_000) { !server.activity.clubMembers.has("club:$club", other) }
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("小红") == 0 }
    }

    @Test
    fun onlyTheClubOwnerCanRemoveMembers() {
        // Here the club belongs to the other user, and a third user joins it. Signed in as me, a
        // non-owner, removing the third user is expected to fail. After that, the membership still
        // exists and the view model still holds two members: the owner and the third user.
        val club = server.createClub(other, "银发合唱队")
        val third = server.createUser("13900000003", "小刚")
        signIn(third)
        runBlocking { NetworkManager.create(ClubApiService::class.java).joinClub(club) }
        signIn(me)
        val vm = MemberManagementViewModel()
        vm.loadMembers(club)
        waitFor { vm.members.value.size == 2 }
        var result: Pair<Boolean, String>? = null
        vm.removeMember(club, third, me) { ok, msg -> result = ok to msg }
        waitFor { result != null }
        assertEquals(false, result!!.first)
        assertTrue(server.activity.clubMembers.has("club:$club", third))
        assertEquals(2, vm.members.value.size)
    }

    @Test
    fun clubMembersTabWithoutAClubShowsNoMembers() {
        compose.setContent { ClubScreen() }
        compose.onNodeWithText("俱乐部成员").performClick()
        waitForText("暂无成员")
    }
}
