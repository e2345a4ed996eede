/*
 * Renders ManagedContentCommentSheet on its own and checks posting and liking against the stub
 * server. StubBackend runs first (order 0), so a server and a signed-in session exist before any
 * content is set. A posted comment is checked twice, in the sheet's list and by reading the
 * comments back over the API. A like is checked both in the server's like store and through the
 * sheet's toggled icon and count. With the StandardTestDispatcher, the sheet's coroutines only
 * advance while awaitUntil waits.
 */
package com.fenvovel.mryq.ui.components

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.ui.feature.login.StubBackend
import com.fenvovel.mryq.ui.feature.login.awaitUntil
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's comment sheet (ManagedContentCommentSheet) against the in-process stand-in server. */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommentSheetTest {
    @get:Rule(order = 0)
    val backend = StubBackend()

    @get:Rule(order = 1)
    val compose = createComposeRule(StandardTestDispatcher())

    /**
     * Passes once any node in the merged tree carries exactly this text.
     */
    private fun waitForText(text: String) = compose.awaitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun postedCommentIsListedAndStoredOnTheServer() {
        backend.signIn("13900001601")
        compose.setContent {
            ManagedContentCommentSheet(visible = true, targetId = "c1", contentType = "course", onDismiss = {})
        }
        waitForText("暂无评论，快来抢沙发吧")
        // The input is the only node with a set-text action, so hasSetTextAction finds it without
        // a tag.
        compose.onNode(hasSetTextAction()).performTextReplacement("讲得真好")
        compose.onNodeWithText("发送").performClick()
        // Sent: the sheet lists the comment (outside the input field).
        compose.awaitUntil { compose.onAllNodes(hasText("讲得真好") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Confirmed from the server: the sheet shows the list read back after the post.
        val api = NetworkManager.create(ContentApiService::class.java)
        val listed = runBlocking { api.getCommentsForContent("course", "c1") }.data!!.list
        // The server must hold exactly the one comment with the typed text, so the comment was
        // sent only once.
        assertEquals(listOf("讲得真好"), listed.map { it.content })
    }

    @Test
    fun likeTogglesAndTheCountFollows() {
        val me = backend.signIn("13900001602")
        // The comment is posted over the API before the sheet opens, so the sheet has to load it
        // from the server. Its comment_id keys the like record checked below.
        val id = runBlocking { NetworkManager.create(ContentApiService::class.java).postComment("course", "c2", "值得一看") }.data!!.comment_id
        compose.setContent {
            ManagedContentCommentSheet(visible = true, targetId = "c2", contentType = "course", onDismiss = {})
        }
        waitForText("值得一看")
        compose.onNodeWithContentDescription("点赞", useUnmergedTree = true).performClick()
        // The server stores likes per user under clike: followed by the comment id. Waiting on the
        // server first ensures the request has finished before the icon and count are checked.
        compose.awaitUntil { backend.server.content.likes.has("clike:$id", me) }
        compose.onNodeWithContentDescription("取消点赞", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("1", useUnmergedTree = true).assertExists()
        compose.onNodeWithContentDescription("取消点赞", useUnmergedTree = true).performClick()
        compose.awaitUntil { !backend.server.content.likes.has("clike:$id", me) }
        // Unliking must bring both the server record and the count back down, to 0.
        compose.onNodeWithText("0", useUnmergedTree = true).assertExists()
    }
}
