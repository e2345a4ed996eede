/*
 * Tests topic listing, topic comments and spring gala voting through screens hosted in a
 * ComponentActivity, with StubBackend signing users in. Data is seeded through ContentApiService
 * calls made with runBlocking. A screen is then composed and the test polls for the seeded text,
 * while some tests drive a ViewModel directly and read its error. settle and waitForText both give
 * up after 10 seconds, but only waitForText fails by itself on timeout. After settle, the
 * assertion that follows reports the failure.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.CreateSpringFestivalProgramRequest
import com.fenvovel.mryq.api.content.CreateTopicRequest
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.ui.feature.login.StubBackend
import com.fenvovel.mryq.ui.feature.login.awaitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Topics, a topic post's comments and the community spring gala vote, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpringGalaJobsTest {
    @get:Rule val backend = StubBackend()
    /**
     * An activity-backed rule, so the test can reach compose.activity and fetch the
     * TopicDetailViewModel instance the screen is using.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val api get() = NetworkManager.create(ContentApiService::class.java)

    /**
     * Idles the main looper every 10 ms until done() holds or 10 seconds pass, and returns quietly
     * on timeout.
     */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Creates the topic under tag t1, then looks it up by title on page 1 with page size 10 to
     * learn its topic_id. first throws if the title is not on that page, and data!! throws if the
     * response has no data.
     */
    private fun newTopic(title: String): String = runBlocking {
        api.createTopic(CreateTopicRequest(title = title, content = "一起聊聊", tag_id = "t1"))
        api.getTopics(categoryId = null, page = 1, pageSize = 10).data!!.list.first { it.title == title }.topic_id
    }

    @Test
    fun topicDiscussListsTopics() {
        backend.signIn("13900001621", "话题达人")
        newTopic("广场舞打卡")

        compose.setContent { TopicDiscussScreen() }

        compose.waitUntil(10_000) { compose.onAllNodes(hasText("广场舞打卡")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun myTopicsListsMine() {
        backend.signIn("13900001625", "发帖人")
        newTopic("我的晨练")

        compose.setContent { MyTopicScreen() }

        waitForText("我的晨练")
    }

    @Test
    fun commentOnTopicPostAppears() {
        backend.signIn("13900001622", "评论人")
        val topicId = newTopic("太极拳心得")

        compose.setContent { TopicPostScreen(topicId = topicId) }
        waitForText("太极拳心得")
        // The first comment page is loading now; a comment sent before it ends is not reloaded.
        val screenModel = ViewModelProvider(compose.activity)[TopicDetailViewModel::class.java]
        compose.awaitUntil { !screenModel.isLoadingMore.value }

        // Clicking the placeholder text opens the input. Only after that does a node with a
        // set-text action exist.
        compose.onNodeWithText("说点什么...").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("练了三个月")
        compose.onNodeWithText("发送").performClick()

        // The match excludes the input field, so it succeeds only once the sent text shows up as a
        // listed comment.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("练了三个月") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        val listed = runBlocking { api.getTopicComments(topicId, 1, 10) }.data!!.list
        // The server must hold exactly this comment for the topic, not merely show it on screen.
        assertEquals(listOf("练了三个月"), listed.map { it.content })
    }

    @Test
    fun blankCommentIsRejected() {
        val viewModel = TopicDetailViewModel()

        // The error is read right after the call, so blank content must be rejected synchronously.
        viewModel.createTopicComment("any", "   ") { }

        assertEquals("请输入评论内容或上传图片", viewModel.error.value)
    }

    @Test
    fun voteChangesTheCount() {
        backend.signIn("13900001623", "观众")
        runBlocking { api.createSpringFestivalProgram(CreateSpringFestivalProgramRequest(title = "舞狮", description = "喜庆", category = "dance", video_url = "http://127.0.0.1/v/3.mp4")) }
        compose.setContent { CommunitySpringGalaScreen() }
        waitForText("舞狮")
        // The count starts at zero, so a later 点赞:1 can only come from this vote.
        compose.onNodeWithText("点赞:0", substring = true).assertExists()

        // performScrollTo brings the vote button into view before the click.
        compose.onNodeWithText("投票").performScrollTo().performClick()

        waitForText("点赞:1")
        compose.onNodeWithText("已投票").assertExists()
    }

    @Test
    fun voteOnAMissingProgramReportsFailure() {
        backend.signIn("13900001624", "观众二")
        val viewModel = CommunitySpringGalaViewModel()
        var error: String? = null

        viewModel.voteProgram("no-such-program", onSuccess = { }, onError = { error = it })
        settle { error != null }

        // A vote on an unknown id must reach onError with this fixed message.
        assertEquals("投票失败，请稍后重试", error)
    }

    @Test
    fun topicDetailListsItsPosts() {
        backend.signIn("13900001626", "话题主")
        newTopic("太极晨练")

        // Opens the detail for the same t1 that newTopic sends as tag_id. The new post's title is
        // then expected to appear there.
        compose.setContent { TopicDetailScreen(topicId = "t1") }

        waitForText("太极晨练")
    }

    @Test
    fun galaDetailOfAMissingProgramShowsTheError() {
        backend.signIn("13900001628", "观众三")

        compose.setContent { CommunitySpringGalaDetailScreen(id = "no-such-program") }

        // Passes once any node's text includes 404, which the screen shows for the missing
        // program.
        waitForText("404")
    }
}
