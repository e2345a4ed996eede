/*
 * Renders GroupMembersScreen for a group the signed-in user has joined on the StubServer, then
 * waits for the member count and the other member's nickname. The compose rule runs on a
 * StandardTestDispatcher, so the frames that awaitUntil advances are what let the screen's loading
 * coroutine run on the main thread.
 */
package com.fenvovel.mryq.ui.feature.message

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.fenvovel.mryq.ui.feature.login.StubBackend
import com.fenvovel.mryq.ui.feature.login.awaitUntil
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Group members: the screen lists both members of a group (its loading coroutine runs on the main thread). */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GroupMembersScreenTest {
    /**
     * Order 0 makes StubBackend the outer rule. The server is running and the session cleared
     * before the compose rule sets up.
     */
    @get:Rule(order = 0) val backend = StubBackend()
    /**
     * The StandardTestDispatcher queues the screen's coroutines until frames advance, instead of
     * running them eagerly.
     */
    @get:Rule(order = 1) val compose = createComposeRule(StandardTestDispatcher())

    /**
     * A substring match, so the count can be found inside a longer header text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun groupMembersListsBothMembers() {
        // The other member owns the group and is created without signing in, so the session stays
        // with the user signed in next.
        val other = backend.server.createUser("13900000012", "小红")
        val me = backend.signIn("13900000011")
        val groupId = backend.server.im.createGroup("周末爬山群", ownerId = other).get("group_id").asString
        // Joining as the signed-in user brings the group to two members, matching the count
        // awaited below.
        backend.server.im.join(groupId, me)
        compose.setContent { GroupMembersScreen(groupId = groupId) }
        compose.awaitUntil { shown("群成员(2)") && shown("小红") }
    }
}
