/*
 * Tests the group list, group chat and group members features against a StubServer. setUp creates
 * two users and a group owned by the other one, joins it as me, and signs in as me. Some tests
 * render screens in a ComponentActivity. Others build GroupChatViewModel directly and poll its
 * uiState. waitFor idles the Robolectric main looper between checks, because ViewModel work
 * resumes there. tearDown closes the WebSocket before stopping the server.
 */
package com.fenvovel.mryq.ui.feature.message

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.fenvovel.mryq.api.im.ImApiService
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.WebSocketManager
import com.fenvovel.mryq.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Group list, group chat and group members against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessageJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var server: StubServer
    private lateinit var me: String
    private lateinit var other: String
    /**
     * The group the setUp user belongs to. Messages and membership on the server are keyed by this
     * id.
     */
    private lateinit var groupId: String

    @Before
    fun setUp() {
        server = StubServer.start()
        System.setProperty("mryq.origin", server.origin)
        val context = ApplicationProvider.getApplicationContext<Application>()
        AuthStorage.init(context)
        ApiEnvironment.init(context)
        NetworkManager.invalidateRetrofit()
        me = server.createUser("13900000011", "小明")
        other = server.createUser("13900000012", "小红")
        groupId = server.im.createGroup("周末爬山群", ownerId = other).get("group_id").asString
        server.im.join(groupId, me)
        // Signing in last means every request from screens and ViewModels acts as me.
        signIn(me)
    }

    @After
    fun tearDown() {
        // The WebSocketManager connection is closed before the server it points at is shut down.
        WebSocketManager.disconnect()
        server.shutdown()
        System.clearProperty("mryq.origin")
    }

    /**
     * Switching identity overwrites both the token and the user id, and it applies to every
     * request made after it.
     */
    private fun signIn(id: String) {
        AuthStorage.saveToken(server.tokenFor(id))
        AuthStorage.saveUserId(id)
    }

    /**
     * Matches substrings, so the text can appear inside a longer message bubble.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Runs the Robolectric main looper between checks so posted ViewModel work proceeds. Fails
     * with "timed out" after about 10 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun groupListShowsMyGroupsOnly() {
        // A second group the user has not joined. It must not appear in the list.
        server.im.createGroup("书法群", ownerId = other)
        compose.setContent { GroupListScreen() }
        waitForText("周末爬山群")
        assertTrue(compose.onAllNodes(hasText("书法群")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun messageFromOneMemberReachesTheOtherOverTheWebSocket() {
        compose.setContent { GroupChatScreen(groupId = groupId) }
        // Looks the ViewModel up in the activity's store, which is the same instance the screen
        // holds when the activity is its owner.
        val vm = ViewModelProvider(compose.activity)[GroupChatViewModel::class.java]
        // The ViewModel resumes on the main looper, which compose's waitUntil does not run here.
        waitFor { vm.uiState.value.connected && !vm.uiState.value.loading }
        // The other member sends over REST; the server pushes im.message.new to my socket.
        signIn(other)
        runBlocking {
            NetworkManager.create(ImApiService::class.java)
                .sendTextMessage(groupId, mapOf("message_type" to "text", "content" to mapOf("text" to "明早七点集合")))
        }
        signIn(me)
        // A LeftText item means an incoming message from someone else arrived through the socket
        // push.
        waitFor { vm.uiState.value.messages.any { it is ChatItem.LeftText } }
        waitForText("明早七点集合")
        val item = vm.uiState.value.messages.filterIsInstance<ChatItem.LeftText>().single()
        // The sender is shown by their nickname, not their user id.
        assertEquals("小红", item.senderName)
    }

    @Test
    fun sentTextIsConfirmedWithTheServerId() {
        // Built directly, with bind loading the conversation. The screen is not involved.
        val vm = GroupChatViewModel()
        vm.bind(groupId)
        waitFor { vm.uiState.value.conversationId != null && !vm.uiState.value.loading }
        // A whitespace-only send must add nothing, since the wait below needs exactly one
        // RightText item.
        vm.sendText("  ")
        vm.sendText("收到")
        // The socket's echo and the send response may come in either order; one confirmed item stays.
        waitFor { vm.uiState.value.messages.filterIsInstance<ChatItem.RightText>().let { it.size == 1 && it[0].status == MessageSendStatus.Sent } }
        val sent = vm.uiState.value.messages.filterIsInstance<ChatItem.RightText>().single()
        assertEquals("收到", sent.text)
        // The confirmed item carries the server's message id in place of any local one.
        assertTrue(sent.messageId.startsWith("m"))
    }

    @Test
    fun pickedImageIsUploadedAndStoredAsAnImageMessage() {
        val vm = GroupChatViewModel()
        vm.bind(groupId)
        waitFor { vm.uiState.value.conversationId != null && !vm.uiState.value.loading }
        val context = ApplicationProvider.getApplicationContext<Application>()
        // A three-byte file in the cache dir. Its content does not matter to the upload.
        val picked = File(context.cacheDir, "pick.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The same path the input bar's send button takes for picked images: read, upload/image, sendImage.
        runBlocking { sendImages(listOf(Uri.fromFile(picked)), context, vm, mutableStateOf(false)) }
        waitFor { vm.uiState.value.messages.filterIsInstance<ChatItem.RightImage>().any { it.status == MessageSendStatus.Sent } }
        // single() requires exactly one stored message for the group, so the image was stored
        // once.
        val stored = server.im.messages[groupId]!!.single()
        assertEquals("image", stored.get("message_type").asString)
        // The stored image URL must point under this server's /files/ path, which shows the upload
        // happened before the send.
        assertTrue(stored.getAsJsonObject("content").get("image").asString.startsWith("${server.origin}/files/"))
    }

    @Test
    fun sendFailsForANonMemberAndStaysRetryable() {
        // Leaving first turns me into a non-member before bind runs.
        server.im.leave(groupId, me)
        val vm = GroupChatViewModel()
        vm.bind(groupId)
        waitFor { !vm.uiState.value.loading && vm.uiState.value.conversationId != null }
        // Clears any error from loading, so the check below sees only the send failure.
        vm.consumeError()
        vm.sendText("有人吗")
        // The failed item stays in the list marked Failed rather than being removed.
        waitFor { vm.uiState.value.messages.filterIsInstance<ChatItem.RightText>().any { it.status == MessageSendStatus.Failed } }
        assertTrue(vm.uiState.value.error!!.startsWith("发送失败"))
    }
}
