/*
 * Drives AccountCancellationScreen through its two confirmation clicks, with StubBackend signing
 * in a user first. The compose rule uses a StandardTestDispatcher, so awaitOnMain advances a frame
 * before each check to let the screen's coroutines run on the main thread. Success is seen in
 * three places: a cleared token, the account gone from the server and a toast. The failure case
 * shuts the server down before confirming, so the check request cannot succeed.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.ui.feature.login.StubBackend
import com.fenvovel.mryq.ui.feature.login.awaitUntil
import com.fenvovel.mryq.ui.feature.login.latestToast
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Deleting the account: the server check, then the cancellation and the local logout; a failed check stops it. */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class AccountCancellationScreenTest {
    @get:Rule val backend = StubBackend()
    /**
     * Queues the screen's coroutines until frames advance. Plain awaitUntil waits are therefore
     * wrapped in awaitOnMain.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    /** The screen's coroutines run on the test dispatcher, on this (main) thread, as frames pass. */
    private fun awaitOnMain(condition: () -> Boolean) = compose.awaitUntil { compose.mainClock.advanceTimeByFrame(); condition() }

    /**
     * Sets the screen, then clicks the two buttons in order. The second label must exist once the
     * first has been clicked.
     */
    private fun confirm() {
        compose.activity.setContent { AccountCancellationScreen() }
        compose.onNodeWithText("确认注销账号").performClick()
        compose.onNodeWithText("确认注销").performClick()
    }

    @Test
    fun deletesTheAccountAndLogsOut() {
        val id = backend.signIn("13800000081")
        confirm()
        // The cleared token marks the local logout. The server-side deletion is asserted only
        // after it.
        awaitOnMain { AuthStorage.getToken() == null }
        assertNull(backend.server.accounts.user(id))
        // The toast text confirms the success path, not just the logout.
        assertEquals("账号已注销", latestToast())
    }

    @Test
    fun failedCheckKeepsTheAccount() {
        backend.signIn("13800000082")
        // Stopping the server makes the check request fail before any cancellation is sent.
        backend.server.shutdown()
        confirm()
        awaitOnMain { latestToast() == "检查失败，请稍后重试" }
        // The user id is still stored, so no local logout happened.
        assertNotNull(AuthStorage.getUserId())
    }
}
