package com.fenvovel.mryq.ui.feature.profile

import android.app.Application
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.content.CollectRequest
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.CreateMomentRequest
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.data.repository.SocialRemoteRepository
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.stubserver.StubServer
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

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount(text) > 0 }

    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().size

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun lastToast(): String? =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()

    @Test
    fun profileHubJoinsTheTeamOfAnInviteCode() {
        val code = server.accounts.inviteCodeOf(other)
        compose.setContent { NewProfile3Screen() }
        compose.onNodeWithText("填写邀请码").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText("确定").performClick()
        waitForText("小红")
        compose.onNodeWithText("确认加入").performClick()
        compose.waitUntil(10_000) { server.accounts.uplines[me] == other }
    }

    @Test
    fun blankInviteCodeIsNotLookedUp() {
        compose.setContent { NewProfile3Screen() }
        compose.onNodeWithText("填写邀请码").performClick()
        compose.onNodeWithText("确定").performClick()
        compose.waitForIdle()
        assertEquals("请输入邀请码", lastToast())
        compose.onNodeWithText("确定").assertExists()
    }

    @Test
    fun editProfileSavesTheNickname() {
        compose.setContent { EditProfileScreen() }
        waitForText("13900000001")
        compose.onNodeWithText("小明").performTextReplacement("老明")
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(10_000) { server.accounts.user(me)?.get("nickname")?.asString == "老明" }
    }

    @Test
    fun fansTabListsAFollower() {
        asOther { SocialRemoteRepository().followUser(me) }
        compose.setContent { MyFansAndFollowsScreen() }
        waitForText("小红")
    }

    @Test
    fun spaceShowsAUsersMomentsAndLikesOne() {
        val moment = asOther { NetworkManager.create(ContentApiService::class.java).createMoment(CreateMomentRequest(content = "今天去爬山")).data }
        val vm = SpaceViewModel()
        vm.fetchUserFeed(other)
        waitFor { vm.userFeed.isNotEmpty() }
        assertEquals("今天去爬山", vm.userFeed.single().content)
        var liked: Boolean? = null
        vm.toggleLike("moment", moment.id!!, isLiked = false) { ok, _ -> liked = ok }
        waitFor { liked != null }
        vm.fetchUserFeed(other)
        waitFor { vm.userFeed.firstOrNull()?.like_count == 1 }
    }

    @Test
    fun reportSendsAComplaint() {
        compose.setContent { ReportScreen(targetType = "user", targetId = other) }
        compose.onNode(hasSetTextAction()).performTextInput("发广告")
        compose.onNodeWithText("提交举报").performClick()
        compose.waitUntil(10_000) { server.accounts.complaints.all().any { it.get("content")?.asString == "发广告" } }
        assertEquals(other, server.accounts.complaints.all().single().get("targetId").asString)
    }

    @Test
    fun reportWithoutTextSendsNothing() {
        compose.setContent { ReportScreen(targetType = "user", targetId = other) }
        compose.onNodeWithText("提交举报").performClick()
        compose.waitForIdle()
        assertEquals("请输入要举报的问题", lastToast())
        assertTrue(server.accounts.complaints.all().isEmpty())
    }

    @Test
    fun myFriendsListsAFriend() {
        server.im.friends.mark("friend:$me", other, true)
        compose.setContent { MyFriendsScreen() }
        waitForText("小红")
    }

    @Test
    fun friendsRefreshFailureShowsTheError() {
        server.shutdown()
        val vm = MyFriendsViewModel()
        waitFor { !vm.isRefreshing && vm.refreshError != null }
        assertTrue(vm.friends.isEmpty())
        assertEquals(false, vm.hasMore)
    }

    @Test
    fun myFavoritesListsACollectedMoment() {
        val moment = asOther { NetworkManager.create(ContentApiService::class.java).createMoment(CreateMomentRequest(content = "湖边的日落")).data }
        runBlocking { NetworkManager.create(ContentApiService::class.java).collect(CollectRequest("moment", moment.id!!)) }
        compose.setContent { MyFavoritesScreen() }
        compose.onNodeWithText("动态").performClick()
        waitForText("湖边的日落")
    }
}
