package com.fenvovel.mryq

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.fenvovel.mryq.api.share.ShareCreateRequest
import com.fenvovel.mryq.api.share.ShareRepository
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.feature.login.StubBackend
import com.fenvovel.mryq.ui.feature.login.awaitUntil
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as Android starts it (SilverHairApplication, MainActivity) against the stand-in server. */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule(order = 0) val backend = StubBackend()
    /**
     * An empty rule sets no content and finds the launched activity's composition; the
     * StandardTestDispatcher holds queued coroutines until the clock is advanced or a wait idles
     * it.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule(StandardTestDispatcher())

    private var scenario: ActivityScenario<MainActivity>? = null

    /** Launches MainActivity (with [link] as its VIEW data) and lets the launch splash pass. */
    private fun start(link: String? = null): ActivityScenario<MainActivity> {
        val intent = Intent(backend.context, MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        // The scenario is kept for close(). The 2,500 ms advance is the time the tests allow for
        // the launch splash before they look for any screen.
        return ActivityScenario.launch<MainActivity>(intent).also { scenario = it; compose.mainClock.advanceTimeBy(2_500) }
    }

    /** Destroys the activity, so its listeners on the app-wide auth events end with the test. */
    @After
    fun close() {
        scenario?.close()
    }

    private fun waitForText(text: String) =
        compose.awaitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun privacyConsentLeadsHome() {
        start()
        compose.onNodeWithText("用户协议及隐私政策").assertExists()
        compose.onNodeWithText("确认并授权").performClick()
        // Confirming consent stores the flag in AuthStorage; this second advance gives the dialog
        // time to leave before the checks.
        compose.mainClock.advanceTimeBy(2_500)
        assertTrue(AuthStorage.hasAgreedPrivacyPolicy())
        compose.onNodeWithText("用户协议及隐私政策").assertDoesNotExist()
        waitForText("和问伴聊聊吧")
    }

    @Test
    fun unauthorizedReplyOpensLogin() {
        AuthStorage.setHasAgreedPrivacyPolicy(true)
        start()
        waitForText("和问伴聊聊吧")
        // The session runs out while the app is open: the next request is refused and not refreshed.
        AuthStorage.saveToken("expired-token")
        // A refresh token the server refuses makes the refresh fail (as failedRefreshForcesLogout
        // in AuthFlowTest shows), so the app takes its Unauthorized path and does not retry.
        AuthStorage.saveRefreshToken("not-a-refresh-token")
        // Opening this tab sends the next authorised request; the test passes once the phone-login
        // screen's text appears.
        compose.onNodeWithText("我的").performClick()
        waitForText("手机号登录")
    }

    @Test
    fun bottomTabsSwitch() {
        // Signed in before launch, so the tab after 我的 is expected to show 填写邀请码, not the login
        // screen.
        backend.signIn("13800000051")
        AuthStorage.setHasAgreedPrivacyPolicy(true)
        start()
        compose.onNodeWithText("兴趣圈").performClick()
        compose.onNodeWithText("我的").performClick()
        waitForText("填写邀请码")
        compose.onNodeWithText("首页").performClick()
        waitForText("和问伴聊聊吧")
    }

    @Test
    fun shareLinkOpensItsTarget() {
        backend.signIn("13800000061")
        val target = backend.server.createUser("13800000062", "老张")
        // The share is created through the app's own repository while signed in, so the server
        // issues the slug; the cast on the next line fails the test if creation was not a Success.
        val share = runBlocking { ShareRepository().createShare(ShareCreateRequest(scene = "profile", target_id = target)) }
        val slug = (share as NetworkResult.Success).data.slug
        AuthStorage.setHasAgreedPrivacyPolicy(true)
        start("wenban://?share_slug=$slug")
        waitForText("老张")
    }
}
