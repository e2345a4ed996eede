/*
 * Blocks one user by calling UserApiService as the signed-in user, then renders BlacklistScreen.
 * It waits for the blocked user's nickname, clicks remove, and checks both the toast and the
 * server's blacklist set.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fenvovel.mryq.api.user.BlacklistAddRequest
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.ui.feature.login.StubBackend
import com.fenvovel.mryq.ui.feature.login.awaitUntil
import com.fenvovel.mryq.ui.feature.login.latestToast
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The blacklist lists a blocked user and removes it on the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class BlacklistScreenTest {
    /**
     * Starts the server and clears the session before each test. signIn then stores the token the
     * API call and the screen use.
     */
    @get:Rule val backend = StubBackend()
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Exact text match, so the check stays false once the row is gone.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listsABlockedUserAndRemovesIt() {
        // The blocked user is only created, not signed in, so the session stays with the user
        // signed in next.
        val blocked = backend.server.createUser("13800000072", "小红")
        val me = backend.signIn("13800000071")
        val api = NetworkManager.create(UserApiService::class.java)
        // runBlocking makes the entry exist on the server before the screen loads its list.
        runBlocking { api.addToBlacklist(BlacklistAddRequest(blocked)) }
        compose.activity.setContent { BlacklistScreen() }
        compose.awaitUntil { shown("小红") }

        // With only one row, the single remove button is unambiguous.
        compose.onNodeWithText("移除黑名单").performClick()

        // Waits for the row to disappear, since the removal runs asynchronously.
        compose.awaitUntil { !shown("小红") }
        assertEquals("已移出黑名单", latestToast())
        // The blacklist set is keyed by "black:" plus the owner's user id, and it must be empty
        // after the removal.
        assertTrue(backend.server.accounts.blacklist.set("black:$me").isEmpty())
    }
}
