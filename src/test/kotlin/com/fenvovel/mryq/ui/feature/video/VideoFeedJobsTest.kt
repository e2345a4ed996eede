/*
 * Tests the timeline in VideoFeedViewModel and the comment panels of the video player and the gala
 * program page, seeding programs and comments through ContentApiService with runBlocking.
 * StubBackend signs a user in. The timeline test polls the ViewModel with settle, while the screen
 * tests wait on composed text with awaitUntil. Comments are addressed by the pair of target kind
 * "sf_program" and program id, the same pair used when seeding them and when reading them back
 * from the server.
 */
package com.fenvovel.mryq.ui.feature.video

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.CreateSpringFestivalProgramRequest
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.ui.feature.login.StubBackend
import com.fenvovel.mryq.ui.feature.login.awaitUntil
import com.fenvovel.mryq.ui.feature.springgala.CommunitySpringGalaDetailScreen
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The gala video timeline (VideoFeedViewModel, the feed behind the `video` routes), a video's comments and a gala program page's comments, against the stand-in server. */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VideoFeedJobsTest {
    /**
     * Order 0 makes StubBackend the outer rule, so the backend is up before the compose rule
     * starts and stays up until after it ends.
     */
    @get:Rule(order = 0) val backend = StubBackend()
    /**
     * StandardTestDispatcher runs composition coroutines only as the test scheduler advances, so
     * the screen tests await their results instead of asserting at once.
     */
    @get:Rule(order = 1) val compose = createComposeRule(StandardTestDispatcher())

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

    @Test
    fun galaTimelineListsPublishedPrograms() {
        backend.signIn("13900001601", "春晚演员")
        val api = NetworkManager.create(ContentApiService::class.java)
        runBlocking { api.createSpringFestivalProgram(CreateSpringFestivalProgramRequest(title = "采茶舞", description = "群舞", category = "dance", video_url = "http://127.0.0.1/v/1.mp4")) }
        val viewModel = VideoFeedViewModel()

        viewModel.refresh()
        settle { !viewModel.isRefreshing && viewModel.items.isNotEmpty() }

        assertEquals(listOf("采茶舞"), viewModel.items.map { it.title })
        // With a single program published, hasMore must be false.
        assertFalse(viewModel.hasMore)
    }

    @Test
    fun videoOpenedWithCommentsListsThem() {
        backend.signIn("13900001602", "观众")
        val api = NetworkManager.create(ContentApiService::class.java)
        val program = runBlocking { api.createSpringFestivalProgram(CreateSpringFestivalProgramRequest(title = "腰鼓", description = "", category = "dance", video_url = "http://127.0.0.1/v/2.mp4")) }.data
        runBlocking { api.postComment("sf_program", program.id, "敲得真有劲") }
        // videoTitle and videoAuthor carry the same target kind and id given to postComment, and
        // openComments opens the comment list at once.
        compose.setContent { Video(videoUrl = "http://127.0.0.1/v/2.mp4", videoTitle = "sf_program", videoAuthor = program.id, openComments = true) }
        compose.awaitUntil { compose.onAllNodesWithText("敲得真有劲").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun galaProgramPageCommentIsStored() {
        backend.signIn("13900001603", "观众四")
        val api = NetworkManager.create(ContentApiService::class.java)
        val program = runBlocking { api.createSpringFestivalProgram(CreateSpringFestivalProgramRequest(title = "秧歌", description = "", category = "dance", video_url = "http://127.0.0.1/v/4.mp4")) }.data
        runBlocking { api.postComment("sf_program", program.id, "扭得好") }
        compose.setContent { CommunitySpringGalaDetailScreen(id = program.id) }
        // The comment tab is clicked only after its text exists, because the detail page loads
        // asynchronously.
        compose.awaitUntil { compose.onAllNodesWithText("评论").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("评论").performClick()
        compose.awaitUntil { compose.onAllNodesWithText("扭得好").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("再来一个")
        compose.onNodeWithText("发送").performClick()

        // Excluding the input field means the wait ends only when the new comment is listed.
        compose.awaitUntil { compose.onAllNodes(hasText("再来一个") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        val listed = runBlocking { api.getCommentsForContent("sf_program", program.id) }.data!!.list
        // The expected order puts the comment just sent before the one seeded earlier.
        assertEquals(listOf("再来一个", "扭得好"), listed.map { it.content })
    }
}
