/*
 * NewProfile3Screen's invite-code flows are run against StubBackend, each starting from a
 * signed-in user. Entering another user's code looks up the inviter, shows the name, and on 确认加入
 * records the inviter as the user's upline. A blank code produces a toast and leaves the dialog
 * open. 我的邀请码 shows the user's own code as the server assigned it.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenvovel.mryq.ui.feature.login.StubBackend
import com.fenvovel.mryq.ui.feature.login.awaitUntil
import com.fenvovel.mryq.ui.feature.login.latestToast
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The profile hub's invite code: joining the inviter's team, a blank code, and showing one's own code. The hub's coroutines run on a
 * StandardTestDispatcher, on the main thread, so its toasts are shown as in the app.
 */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class ProfileInviteCodeTest {
    @get:Rule(order = 0) val backend = StubBackend()
    @get:Rule(order = 1) val compose = createComposeRule(StandardTestDispatcher())

    @Test
    fun profileHubJoinsTheTeamOfAnInviteCode() {
        val other = backend.server.createUser("13900000002", "小红")
        val me = backend.signIn("13900000001")
        compose.setContent { NewProfile3Screen() }
        compose.onNodeWithText("填写邀请码").performClick()
        // The code is read from the server's accounts, so the flow follows whatever format the
        // server gives codes.
        compose.onNode(hasSetTextAction()).performTextInput(backend.server.accounts.inviteCodeOf(other))
        compose.onNodeWithText("确定").performClick()
        // The lookup is asynchronous; the inviter's nickname appearing in the dialog marks that it
        // returned before 确认加入 is tapped.
        compose.awaitUntil { compose.onAllNodesWithText("小红", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("确认加入").performClick()
        // uplines maps an invitee's id to the inviter's id; the wait polls until the server has
        // stored that link.
        compose.awaitUntil { backend.server.accounts.uplines[me] == other }
    }

    @Test
    fun blankInviteCodeIsNotLookedUp() {
        backend.signIn("13900000001")
        compose.setContent { NewProfile3Screen() }
        compose.onNodeWithText("填写邀请码").performClick()
        compose.onNodeWithText("确定").performClick()
        // The toast is posted from a coroutine on the test dispatcher, so it is awaited rather
        // than read right after the click.
        compose.awaitUntil { latestToast() != null }
        assertEquals("请输入邀请码", latestToast())
        // 确定 still being present shows the dialog stayed open after the blank code was refused.
        compose.onNodeWithText("确定").assertExists()
    }

    @Test
    fun myInviteCodeShowsTheCode() {
        val me = backend.signIn("13900000001")
        compose.setContent { NewProfile3Screen() }
        compose.onNodeWithText("我的邀请码").performClick()
        // Read after the click, but awaitUntil polls, so it does not matter whether the code is
        // already on screen at this point.
        val code = backend.server.accounts.inviteCodeOf(me)
        compose.awaitUntil { compose.onAllNodesWithText(code, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
