/*
 * Exercises the home feature through Compose screens and HomeAiChatViewModel against a StubServer
 * that setUp starts for each test: the chat, the interest picker, realtime feed cards, session
 * history, the agent list and the camera. setUp points the app at the server through the
 * mryq.origin system property, resets AuthStorage, and calls invalidateRetrofit after
 * ApiEnvironment.init so that later requests are built from this state. tearDown undoes this in
 * reverse order. Some tests drive the UI and wait on text with waitForText; others call the
 * ViewModel and poll with waitUntil, which idles the main looper so results posted there are
 * delivered.
 */
package com.fenvovel.mryq.ui.feature.home

import android.app.Application
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.fenvovel.mryq.api.activity.CreateActivityRequest
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.stubserver.StubServer
import com.fenvovel.mryq.stubserver.strings
import com.fenvovel.mryq.ui.feature.login.latestToast
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The home jobs (AI chat, realtime cards, session history, agents, camera) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeJobsTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private lateinit var context: Application

    @Before
    fun setUp() {
        server = StubServer.start()
        // This is set before ApiEnvironment.init and invalidateRetrofit, which follow it so
        // requests made from then on can pick up this server's origin.
        System.setProperty("mryq.origin", server.origin)
        context = ApplicationProvider.getApplicationContext()
        AuthStorage.init(context)
        // Wipes anything an earlier test saved in AuthStorage, such as a token or user id.
        AuthStorage.clearAll()
        ApiEnvironment.init(context)
        NetworkManager.invalidateRetrofit()
        // Clears any stored home chat session id, so a chat does not carry over an earlier
        // session.
        AuthStorage.saveHomeChatSessionId(null)
    }

    /**
     * Each test gets its own store, because JUnit builds a new instance per test.
     * ViewModelProvider keys by class, so repeated homeViewModel calls within one test return the
     * same ViewModel.
     */
    private val viewModels = ViewModelStore()

    /** A home view model owned by this test and cleared after it, as the screen's owner clears it. */
    private fun homeViewModel(): HomeAiChatViewModel =
        ViewModelProvider(viewModels, ViewModelProvider.NewInstanceFactory())[HomeAiChatViewModel::class.java]

    @After
    fun tearDown() {
        // The order is ViewModels, then the process-wide card socket, then the server, then the
        // origin property. The socket is an object, so without this call it would outlive the
        // test.
        viewModels.clear()
        HomeRealtimeCardSocket.disconnect()
        server.shutdown()
        System.clearProperty("mryq.origin")
    }

    /**
     * Creates the user on the server and stores its token and id as the app's session, with no
     * login request. Returns the server's user id.
     */
    private fun signIn(phone: String, nickname: String): String {
        val userId = server.createUser(phone, nickname)
        AuthStorage.saveToken(server.tokenFor(userId))
        AuthStorage.saveUserId(userId)
        return userId
    }

    /**
     * Matches substrings, so text inside a longer node counts. It waits up to 10 s on the compose
     * rule's clock.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The same 10 s poll as in the other tests: idle the main looper, then sleep 10 ms each round.
     */
    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun homeChatSendsMessageAndShowsReply() {
        signIn("13900001001", "老李")
        val vm = homeViewModel()
        compose.setContent { NativeHomeScreen(onNavigate = {}, viewModel = vm) }
        // onNode requires exactly one match, so the chat input must be the only editable field on
        // screen.
        compose.onNode(hasSetTextAction()).performTextInput("今天天气不错")
        compose.onNodeWithText("发送").performClick()
        // The reply is worked out by the server from the message and the user's nickname.
        waitForText("老李，你说「今天天气不错」，我记下了")
    }

    @Test
    fun interestPickerStoresPicksOnServer() {
        val userId = signIn("13900001005", "老赵")
        compose.setContent { NativeHomeScreen(onNavigate = {}, viewModel = homeViewModel()) }
        // The picker lists the server's interest tags.
        waitForText("太极")
        compose.onNodeWithText("太极").performClick()
        compose.onNodeWithText("完成").performClick()
        // The screen counts as closed once the picker's heading is gone; only then are the picks
        // read from the server.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("选择你感兴趣的内容")).fetchSemanticsNodes().isEmpty() }
        // This reads the server's account store directly, so the pick must have been sent and not
        // only kept locally.
        assertEquals(listOf("太极"), server.accounts.user(userId)!!.strings("interest"))
        assertTrue(AuthStorage.hasHandledHomeInterestPicker())
    }

    @Test
    fun sendingWithoutLoginAsksToLogIn() {
        // With an empty token, sendMessage must report through onError. The assert follows with no
        // wait, so that report has to be synchronous.
        AuthStorage.saveToken("")
        var error: String? = null
        homeViewModel().sendMessage("你好", onError = { error = it })
        assertEquals("请先登录", error)
    }

    @Test
    fun registeringShowsRealtimeCardOnHome() {
        signIn("13900001002", "组织者")
        // The organiser creates the activity through the repository. Its id comes from activity_id
        // in the JSON body, and the cast and !! fail the test on any error.
        val activityId = runBlocking {
            val r = ActivityRemoteRepository().createActivity(CreateActivityRequest(title = "公园太极", description = "晨练",
                start_time = "2030-05-01 08:00:00", end_time = "2030-05-01 09:00:00"))
            (r as NetworkResult.Success).data!!.asJsonObject.get("activity_id").asString
        }
        signIn("13900001003", "参加者")
        val vm = homeViewModel()
        // As the home screen does on entry: bind the card store, then load the feed.
        HomeAuthCheck(vm, context).let { check -> runBlocking { check(this) } }
        waitUntil("feed") { vm.feedRows.isNotEmpty() }
        Thread.sleep(800) // lets the card socket open
        // The second user registers, and the card must then reach vm over the socket rather than
        // through a reload.
        runBlocking { ActivityRemoteRepository().registerActivity(activityId) }
        waitUntil("registered card") {
            vm.feedRows.any { it is HomeFeedRow.FeedCard && it.card.kind == HomeFeedCardKind.ActivityRegistered }
        }
        val card = vm.feedRows.filterIsInstance<HomeFeedRow.FeedCard>().first().card
        // The card's payload is parsed back into activity data, whose title should match the
        // activity created above.
        assertEquals("公园太极", HomeFeedCardParser.toRegisteredActivityData(card).title)
    }

    @Test
    fun sessionHistoryListsAndDeletesSessions() {
        signIn("13900001004", "小王")
        val vm = homeViewModel()
        // The wait needs both the sending flag down and at least two messages, the user's and the
        // reply. The session this creates is what the history screen lists.
        vm.sendMessage("想找个合唱团")
        waitUntil("reply") { !vm.isSending && vm.chatMessages.size >= 2 }
        compose.setContent { AgentConversationScreen(onBack = {}, onSelectSession = {}, viewModel = vm) }
        waitForText("想找个合唱团")
        // The toast count is reset just before the swipe, so the count asserted below covers only
        // the deletion.
        ShadowToast.reset()
        // onFirst is used because more than one node can contain the session text.
        compose.onAllNodes(hasText("想找个合唱团", substring = true)).onFirst().performTouchInput { swipeLeft() }
        compose.waitForIdle() // the swipe settles
        waitUntil("deleted") { vm.sessions.isEmpty() && ShadowToast.shownToastCount() > 0 }
        // One swipe, one DELETE: no second request fails afterwards.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one toast, and that toast carrying the deletion text, shows that no later
        // request reported a failure.
        assertEquals(1 to "已删除", ShadowToast.shownToastCount() to latestToast())
    }

    @Test
    fun agentListOpensThePetPageOnlyWhenConfigured() {
        val routes = mutableListOf<String>()
        // With no pet URL stored, tapping the agent entry must not navigate anywhere.
        AuthStorage.savePetUrl(null)
        compose.setContent { IntelligentAgentScreen(onNavigate = { routes += it }) }
        compose.onNodeWithText("问伴").performClick()
        assertTrue(routes.isEmpty())
        // The app's config names the pet page, which the server serves.
        runBlocking { HomePetUrlSync.refreshFromInitConfig(context) }
        compose.onNodeWithText("问伴").performClick()
        assertTrue(routes.single().startsWith("webview"))
        // A plain OkHttp request shows that the server serves the stored URL. The !! fails the
        // test if no URL was stored.
        val page = OkHttpClient().newCall(Request.Builder().url(AuthStorage.getPetUrl()!!).build()).execute()
        assertTrue(page.body!!.string().contains("问伴"))
    }

    @Test
    fun cameraHandsTheCapturedPhotoToPublish() {
        var selected: Triple<String, String, String>? = null
        // Stands in for the system camera: every launch comes back as a taken picture.
        val owner = object : ActivityResultRegistryOwner {
            // onLaunch answers at once with a Boolean true result for the request code, without
            // starting any activity.
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, true)
                }
            }
        }
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                HomeCameraScreen(onBack = {}, onNavigate = {}, onMediaSelected = { r, k, u -> selected = Triple(r, k, u) })
            }
        }
        // Nothing is handed on before a capture.
        compose.onNodeWithText("下一步").performClick()
        assertNull(selected)
        compose.onNodeWithText("点击下方按钮拍照").assertExists()
        // The shutter launches through the registry above, so the capture completes at once. Next
        // then hands on the URI the screen prepared.
        compose.onNodeWithContentDescription("拍摄").performClick()
        compose.onNodeWithText("下一步").performClick()
        assertEquals("publish_dynamic", selected?.first)
        assertEquals("photo", selected?.second)
        assertTrue(selected!!.third.startsWith("content://"))
    }
}
