/*
 * Drives ForgotPasswordScreen in a ComponentActivity against StubBackend's server. One test resets
 * a password with the SMS code the server recorded; the other has mismatched passwords refused.
 * Each test ends by logging in through LoginRepository, to see which password the server now
 * accepts.
 */
package com.fenvovel.mryq.ui.feature.login

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenvovel.mryq.api.login.LoginRepository
import com.fenvovel.mryq.network.Resource
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Resetting a forgotten password with an SMS code, and the form's checks before any request. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class ForgotPasswordScreenTest {
    @get:Rule val backend = StubBackend()
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    private val phone = "13800000031"

    /**
     * Picks fields by their position among editable nodes: 0 is the phone, 1 the code, 2 the new
     * password and 3 the confirmation. The screen's field order must match.
     */
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    private fun fill(code: String, newPassword: String, confirm: String) {
        field(1).performTextInput(code)
        field(2).performTextInput(newPassword)
        field(3).performTextInput(confirm)
        compose.onNodeWithText("确认").performClick()
    }

    @Test
    fun resetsThePasswordWithTheSmsCode() {
        backend.server.createUser(phone, password = "oldpass123")
        compose.activity.setContent { ForgotPasswordScreen(onBack = {}) }
        field(0).performTextInput(phone)
        compose.onNodeWithText("获取验证码").performClick()
        // The code request counts as arrived once the server has recorded a code for this phone,
        // and that code is then typed in.
        compose.awaitUntil { backend.server.smsCode(phone) != null }
        fill(backend.server.smsCode(phone)!!, "newpass123", "newpass123")

        compose.awaitUntil { compose.onAllNodesWithText("恭喜您已成功重置密码!").fetchSemanticsNodes().isNotEmpty() }
        val login = runBlocking { LoginRepository().passwordLogin(phone, "newpass123").last() }
        assertTrue(login is Resource.Success)
    }

    @Test
    fun mismatchedPasswordsAreRefusedBeforeAnyRequest() {
        backend.server.createUser(phone, password = "oldpass123")
        compose.activity.setContent { ForgotPasswordScreen(onBack = {}) }
        field(0).performTextInput(phone)
        // No code was requested. The mismatch must be refused before the code matters.
        fill("123456", "newpass123", "newpass124")

        compose.runOnIdle { assertEquals("两次输入的密码不一致", latestToast()) }
        // The old password still logs in, so no reset reached the server.
        val login = runBlocking { LoginRepository().passwordLogin(phone, "oldpass123").last() }
        assertTrue(login is Resource.Success)
    }
}
