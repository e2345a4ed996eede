/*
 * RealNameVerifyScreen's two fields are filled with a name and an ID number, 认证 is tapped, and the
 * result is checked twice. The screen should show its outcome text, and StubBackend's realNames
 * should gain the user only when verification succeeded. A one-character name is refused locally
 * with a toast; an ID the server rejects shows 认证失败.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenvovel.mryq.ui.feature.login.StubBackend
import com.fenvovel.mryq.ui.feature.login.awaitUntil
import com.fenvovel.mryq.ui.feature.login.latestToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Real-name verification: submitted and verified, a too-short name, an ID the server refuses. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class RealNameVerifyScreenTest {
    @get:Rule val backend = StubBackend()
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private fun submit(name: String, idCard: String) {
        compose.activity.setContent { RealNameVerifyScreen() }
        // The fields are found by position: the first editable node takes the name, the second the
        // ID number.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(name)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(idCard)
        compose.onNodeWithText("认证").performClick()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun submitsTheVerification() {
        val id = backend.signIn("13800000081")

        submit("张三", "11010519491231002X")

        compose.awaitUntil { shown("认证成功") }
        // realNames is keyed by user id, so the entry proves the server stored this user's
        // verification.
        assertTrue(backend.server.accounts.realNames.containsKey(id))
    }

    @Test
    fun aOneCharacterNameIsRefusedBeforeAnyRequest() {
        val id = backend.signIn("13800000082")

        submit("张", "11010519491231002X")

        // runOnIdle is enough here because the length check is expected to fire before any request
        // is sent. The realNames check then confirms that nothing was recorded for the user.
        compose.runOnIdle { assertEquals("姓名至少2个字符", latestToast()) }
        assertFalse(backend.server.accounts.realNames.containsKey(id))
    }

    @Test
    fun anIdTheServerRefusesShowsTheFailure() {
        val id = backend.signIn("13800000083")

        // The short ID is expected to get past the screen and be refused by the server, which the
        // screen reports as 认证失败.
        submit("张三", "12345")

        compose.awaitUntil { shown("认证失败") }
        assertFalse(backend.server.accounts.realNames.containsKey(id))
    }
}
