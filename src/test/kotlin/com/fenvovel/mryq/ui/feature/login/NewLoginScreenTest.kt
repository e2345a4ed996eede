/*
 * Drives NewLoginScreen inside a Robolectric ComponentActivity against the StubServer that the
 * StubBackend rule starts for each test. Tests type the phone, code or password into the text
 * fields and click buttons found by their labels. Success shows up two ways: the onLoginSuccess
 * callback flips loggedIn, and AuthStorage holds the session. Failures are read from the latest
 * custom toast. Tests that use the phone form call showLogin and then openForm, because the form
 * sits behind the agreement dialog. Waits go through awaitUntil, which lets responses posted to
 * the main thread run between checks.
 */
package com.fenvovel.mryq.ui.feature.login

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.wechat.WeChatAuth
import com.fenvovel.mryq.wechat.WeChatAuthEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The login screen against the stand-in server: SMS code and password. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class NewLoginScreenTest {
    /**
     * Before each test StubBackend cancels leftover calls, starts a fresh server and points the
     * network layer at it. It also clears AuthStorage, so a token or user id from another test
     * cannot satisfy the assertions below.
     */
    @get:Rule val backend = StubBackend()
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Only onLoginSuccess sets this. JUnit builds a new instance for each test method, so it
     * starts false every time.
     */
    private var loggedIn = false

    /**
     * The other callbacks are no-ops, so a successful login is the only navigation outcome a test
     * can observe.
     */
    private fun showLogin() = compose.activity.setContent {
        NewLoginScreen(onBack = {}, onLoginSuccess = { loggedIn = true }, onForgotPassword = {}, onUserAgreement = {}, onPrivacyPolicy = {})
    }

    /** Opens the phone form; the agreement dialog comes first and its 同意 continues. */
    private fun openForm() {
        // Clicking the phone entry opens the agreement dialog rather than the form.
        compose.onNodeWithText("手机号登录").performClick()
        // Accepting continues to the form. Without this click the text fields below would not
        // exist and field(0) would fail.
        compose.onNodeWithText("同意").performClick()
    }

    /**
     * Picks nodes that accept text input, in semantics order. Index 0 is the phone field and 1 is
     * the code or password field for whichever mode is selected. A change in field order breaks
     * every test that uses this.
     */
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    @Test
    fun smsLoginStoresTheSessionAndRegistersThePushDevice() {
        val phone = "13800000011"
        // A stored push registration id gives the login flow a device to register. The test later
        // looks up the server's device record under this same id.
        AuthStorage.saveJPushRegId("reg-1")
        showLogin()
        openForm()
        field(0).performTextInput(phone)
        compose.onNodeWithText("获取验证码").performClick()
        // The server generates the SMS code. The test waits until the send request has reached the
        // server, then reads the code back instead of guessing it.
        compose.awaitUntil { backend.server.smsCode(phone) != null }
        field(1).performTextInput(backend.server.smsCode(phone)!!)
        compose.onNodeWithText("登录").performClick()

        compose.awaitUntil { loggedIn }
        assertNotNull(AuthStorage.getToken())
        // Device registration can finish after loggedIn flips, so it gets its own wait.
        compose.awaitUntil { backend.server.accounts.devices["reg-1"] != null }
        // The registered device must carry the same user id the app stored locally.
        assertEquals(AuthStorage.getUserId(), backend.server.accounts.devices["reg-1"]!!.get("user_id").asString)
    }

    /** WeChat hands back a code; the sign-in stand-in refuses it, so the failure shows and no session is stored. */
    @Test
    fun weChatCodeGoesToTheServerAndItsRefusalShows() {
        showLogin()
        // Lets the first composition settle so the screen is listening for WeChatAuth events
        // before one is emitted.
        compose.waitForIdle()
        WeChatAuth.emit(WeChatAuthEvent.Success("wx-code"))
        compose.awaitUntil { latestToast() != null }
        assertTrue(latestToast()!!.startsWith(WeChatAuth.formatLoginFailureMessage("")))
        assertFalse(loggedIn)
        assertNull(AuthStorage.getToken())
    }

    /** The served WeChat SDK loads on the host and finds no WeChat app: the app's own message shows. */
    @Test
    fun weChatLoginWithoutWeChatSaysItIsNotInstalled() {
        showLogin()
        // The WeChat button also shows the agreement dialog first, and its 同意 starts the SDK call.
        compose.onNodeWithText("微信一键登录").performClick()
        compose.onNodeWithText("同意").performClick()
        // runOnIdle asserts once the click's work has settled. Here the whole message is compared,
        // not just a prefix.
        compose.runOnIdle { assertEquals(WeChatAuth.formatLoginFailureMessage("未检测到微信"), latestToast()) }
        assertFalse(loggedIn)
    }

    @Test
    fun passwordLoginStoresTheSession() {
        // createUser returns the id the app is expected to store as the user id after logging in.
        val id = backend.server.createUser("13800000012", password = "secret123")
        showLogin()
        openForm()
        // Switches the form to password mode, so field 1 becomes the password input.
        compose.onNodeWithText("密码登录").performClick()
        field(0).performTextInput("13800000012")
        field(1).performTextInput("secret123")
        compose.onNodeWithText("登录").performClick()

        compose.awaitUntil { loggedIn }
        assertEquals(id, AuthStorage.getUserId())
    }

    @Test
    fun wrongPasswordShowsAFailureAndStoresNothing() {
        backend.server.createUser("13800000013", password = "secret123")
        showLogin()
        openForm()
        compose.onNodeWithText("密码登录").performClick()
        field(0).performTextInput("13800000013")
        field(1).performTextInput("wrong-pass")
        compose.onNodeWithText("登录").performClick()

        compose.awaitUntil { latestToast() != null }
        // The message combines the HTTP status with the server's error text, so a change on either
        // side breaks this equality.
        assertEquals("HTTP 400 手机号或密码错误", latestToast())
        assertFalse(loggedIn)
        assertNull(AuthStorage.getToken())
    }

    @Test
    fun smsLoginWithoutACodeAsksForItAndSendsNothing() {
        showLogin()
        openForm()
        field(0).performTextInput("13800000014")
        // Only the phone is filled in, so the screen's own check should stop the login before any
        // request goes out.
        compose.onNodeWithText("登录").performClick()

        compose.runOnIdle { assertEquals("请输入验证码", latestToast()) }
        // The server holds no account for this phone, which shows no login request reached it.
        assertNull(backend.server.accounts.byPhone("13800000014"))
    }
}
