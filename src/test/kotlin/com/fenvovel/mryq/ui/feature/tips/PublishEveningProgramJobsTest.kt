/*
 * Publishes a gala program through requestSpringFestivalProgram as a signed-in user, then checks
 * that the my-programs refresh in VideoFeedViewModel lists it. The refresh is polled by idling the
 * main looper every 10 ms for up to 10 seconds. Polling stops once isRefreshing is false and items
 * is non-empty, and on timeout the assertions report the failure.
 */
package com.fenvovel.mryq.ui.feature.tips

import android.app.Application
import android.os.Looper
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.CreateSpringFestivalProgramRequest
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.ui.feature.login.StubBackend
import com.fenvovel.mryq.ui.feature.video.VideoFeedViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Submitting a gala program, then finding it among my gala programs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PublishEveningProgramJobsTest {
    @get:Rule val backend = StubBackend()

    @Test
    fun publishedProgramShowsInMyPrograms() {
        backend.signIn("13900001611", "老张")
        val api = NetworkManager.create(ContentApiService::class.java)
        val request = CreateSpringFestivalProgramRequest(
            programName = "京剧选段", content = "空城计", categoryCode = "opera",
            contentUrl = "http://127.0.0.1/v/2.mp4", starringCast = "老张", province = "浙江", city = "杭州"
        )
        runBlocking { requestSpringFestivalProgram(api, request) }
        val viewModel = VideoFeedViewModel()

        viewModel.refreshMySpringGalaPrograms()
        val end = System.currentTimeMillis() + 10_000
        while ((viewModel.isRefreshing || viewModel.items.isEmpty()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        // Exactly the one published program must be listed, and the refresh must leave the feed
        // source on MY_SPRING_GALA.
        assertEquals(listOf("京剧选段"), viewModel.items.map { it.title })
        assertEquals(VideoFeedViewModel.FeedSource.MY_SPRING_GALA, viewModel.feedSource)
    }
}
