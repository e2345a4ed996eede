/*
 * Drives the publish screens in Compose under Robolectric and checks what reaches a StubServer
 * that each test starts fresh. setUp points the app at the server through the mryq.origin system
 * property, signs in a newly created user and grants fine location, and tearDown stops the server
 * and clears the property. The screen tests type into fields found by their set-text action, press
 * the publish button, wait on a callback or flag, and then read the server's stored content. The
 * other tests call PublishActivityViewModel directly and read what its callback receives.
 */
package com.fenvovel.mryq.ui.feature.publish

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.stubserver.StubServer
import com.fenvovel.mryq.ui.feature.activity.PublishActivityViewModel
import com.fenvovel.mryq.ui.feature.login.awaitUntil
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
/** The publishing jobs through their screens and ViewModel against the in-process stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PublishJobsTest {
    /**
     * StandardTestDispatcher runs the coroutines launched by the composition only when the test
     * scheduler advances them. For that reason the tests wait on a condition instead of asserting
     * right after a click.
     */
    @get:Rule
    val compose = createComposeRule(StandardTestDispatcher())

    private lateinit var server: StubServer
    private lateinit var me: String
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        server = StubServer.start()
        // The origin property and the two init calls come before invalidateRetrofit, so a client
        // built after this point is built against this test's server.
        System.setProperty("mryq.origin", server.origin)
        AuthStorage.init(app)
        ApiEnvironment.init(app)
        NetworkManager.invalidateRetrofit()
        // me is the server-side user id. The token and id saved next make the test's requests run
        // as this user, and momentsOf(me) later filters by it.
        me = server.createUser("13900000131", "小芳")
        AuthStorage.saveToken(server.tokenFor(me))
        AuthStorage.saveUserId(me)
        // Granted up front, so the screens under test find fine location already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("mryq.origin")
    }

    @Test
    fun publishedMomentIsListedByServer() {
        var published: FeedItemData? = null
        // published captures the item passed to onPublished. It becoming non-null is the test's
        // only signal that publishing finished.
        compose.setContent { PublishDynamicScreen(onPublished = { published = it }) }
        compose.onNode(hasSetTextAction()).performTextInput("公园里的桂花开了")
        compose.onNodeWithText("发布").performClick()
        compose.awaitUntil { published != null }
        // Reads the server, not the screen: the list must hold exactly one moment by me, with the
        // typed text unchanged.
        assertEquals(listOf("公园里的桂花开了"), server.content.momentsOf(me).map { it.get("content").asString })
    }

    @Test
    fun publishedTopicIsListedByServer() {
        var closed = false
        compose.setContent { PublishTopicScreen(onBack = { closed = true }) }
        // The first tag is chosen once the tag list arrives.
        compose.awaitUntil { compose.onAllNodes(hasText("#", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Field 0 is the title and field 1 the body, as the title assertion below confirms.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("晨练打卡")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("每天六点湖边太极")
        compose.onNodeWithText("发布").performClick()
        compose.awaitUntil { closed }
        val topic = server.content.topics.all().single()
        assertEquals("晨练打卡", topic.get("title").asString)
        // No tag was picked by hand, so a non-blank tag_id shows that the automatic first-tag
        // choice reached the request.
        assertTrue(topic.get("tag_id").asString.isNotBlank())
    }

    @Test
    fun topicWithoutTitleIsNotSent() {
        compose.setContent { PublishTopicScreen() }
        compose.awaitUntil { compose.onAllNodes(hasText("#", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Only the body field at index 1 is filled, which leaves the title empty.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("只有内容")
        compose.onNodeWithText("发布").performClick()
        // waitForIdle lets the click's work settle before the topic store is checked for being
        // empty.
        compose.waitForIdle()
        assertTrue(server.content.topics.all().isEmpty())
    }

    @Test
    fun aiDraftIsDerivedFromTheDescription() {
        val vm = PublishActivityViewModel()
        var draft: String? = null
        // The callback's first argument is the draft and its second an error text. The third is
        // ignored here.
        vm.recognizeActivityInfo("周六太极拳晨练，在人民公园集合") { element, _, _ -> draft = element?.toString() }
        val end = System.currentTimeMillis() + 10_000
        // Idles Robolectric's main looper every 10 ms for up to 10 seconds, so that work posted
        // there can deliver the callback. On timeout draft stays null and assertNotNull fails.
        while (draft == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertNotNull(draft)
        // The park named in the description must carry over into the draft text.
        assertTrue(draft!!.contains("人民公园"))
    }

    @Test
    fun blankActivityDescriptionIsRejected() {
        var error: String? = null
        // No looper idling follows the call, so a whitespace-only description must reach the
        // callback's error argument synchronously.
        PublishActivityViewModel().recognizeActivityInfo("   ") { _, e, _ -> error = e }
        assertEquals("活动描述不能为空", error)
    }

    @Test
    fun smartPublishScreenShows() {
        compose.setContent { SmartPublishScreen() }
        // The screen only has to compose; finding its heading text is the whole check.
        compose.onNodeWithText("说话！说话！").assertExists()
    }

    @Test
    fun businessOrderScreenShows() {
        compose.setContent { PublishBusinessOrderScreen() }
        compose.onNodeWithText("发布商单").assertExists()
    }
}
