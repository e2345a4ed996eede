/*
 * Covers publishing an activity end to end: the real-name gate around the form,
 * PublishActivityViewModel creating activities directly, and the publish navigation graph taking
 * an AI draft or a home-camera photo or video through preview to a stored activity. Each test
 * signs in a number and, where the flow needs it, verifies the real name through UserRepository.
 * It then drives the UI or the view model and reads the server's activities store to check title,
 * organizer, place, time or video. The gate chooses between its content and a verification prompt,
 * so verification must happen before the gate is composed.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.app.Application
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.fenvovel.mryq.api.activity.CreateActivityRequest
import com.fenvovel.mryq.api.user.UserRepository
import com.fenvovel.mryq.data.repository.ActivityLocationsRepository
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.feature.home.HomeViewModel
import com.fenvovel.mryq.ui.feature.login.StubBackend
import com.fenvovel.mryq.ui.feature.login.awaitUntil
import com.fenvovel.mryq.ui.feature.publish.ReleaseProgramViewModel
import com.fenvovel.mryq.ui.navigation.graph.publishGraph
import kotlinx.coroutines.runBlocking
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Publishing an activity behind the real-name gate, against the in-process stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PublishActivityJobsTest {
    /**
     * The lower order makes this the outer rule, so the backend exists before the compose rule
     * starts the activity.
     */
    @get:Rule(order = 0)
    val backend = StubBackend()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Composes the gate around a plain text placeholder and returns a reader for the live count of
     * onBack calls. The lambda captures the same var, so it sees increments made after it was
     * returned.
     */
    private fun showGate(): () -> Int {
        var backs = 0
        compose.setContent {
            PublishActivityRouteGate(onBack = { backs++ }, onNavigate = {}, content = { Text("发布表单") })
        }
        return { backs }
    }

    @Test
    fun verifiedUserPublishesAnActivity() {
        val userId = backend.signIn("13700000001")
        // Verification has to succeed before showGate, since the test then waits for the gated
        // content.
        runBlocking { assertTrue(UserRepository().verifyRealName("张三", "11010519491231002X") is NetworkResult.Success) }
        showGate()
        compose.awaitUntil { compose.onAllNodesWithTextCount("发布表单") > 0 }

        val viewModel = PublishActivityViewModel()
        var outcome: Pair<Boolean, String?>? = null
        // The view model is used without any screen. The callback records success and the new
        // activity's id, and ignores the other two arguments.
        viewModel.createActivity(
            CreateActivityRequest(title = "周六公园太极", description = "一起练太极", start_time = "2030-05-01 08:00:00", end_time = "2030-05-01 10:00:00")
        ) { success, _, activityId, _ -> outcome = success to activityId }
        compose.awaitUntil { outcome != null }

        assertTrue(outcome!!.first)
        // The store is keyed by activity id, so the returned id must find the stored record or the
        // !! throws.
        val stored = backend.server.activity.activities[outcome!!.second]!!
        assertEquals("周六公园太极", stored.get("title").asString)
        // organizer_id must equal the id that signIn returned, which ties the activity to the
        // signed-in user.
        assertEquals(userId, stored.get("organizer_id").asString)
    }

    /** 一键生成 in the publish graph: the AI draft gets a place through 常用地址, is previewed and published, and is in 兴趣圈. */
    @Test
    @Config(qualifiers = "w400dp-h900dp")
    fun theAiDraftIsPublishedThroughPreview() {
        val userId = backend.signIn("13700000006")
        runBlocking {
            UserRepository().verifyRealName("李四", "11010519491231002X")
            // Seeds one saved location so the 常用地址 list has an entry to pick.
            ActivityLocationsRepository().createLocation("文化广场", "中山路1号", 31.23, 121.47)
        }
        compose.setContent {
            val nav = rememberNavController()
            // The real publish graph starts at publish_activity, whose first screen offers 一键生成.
            NavHost(nav, startDestination = "publish_activity") { publishGraph(nav) }
        }
        compose.awaitUntil { compose.onAllNodesWithTextCount("一键生成") > 0 }
        compose.onNode(hasSetTextAction()).performTextInput("本周六上午9点在人民公园组织太极拳活动，限30人")
        compose.onNodeWithText("一键生成").performClick()
        // The expected title is the first 16 characters of the typed prompt.
        val title = "本周六上午9点在人民公园组织太极"
        compose.awaitUntil { compose.onAllNodesWithTextCount(title) > 0 }
        // Once the title shows, the drafting progress text must be gone.
        assertEquals(0, compose.onAllNodesWithTextCount("活动助手正在整理草稿..."))

        // 时间地点 → 管理 lists the place (common_locations_manage); tapping it reopens the form's sheet, where it is picked.
        compose.onAllNodesWithText("编辑")[1].performScrollTo().performClick()
        compose.awaitUntil { compose.onAllNodesWithTextCount("管理") > 0 }
        compose.onNodeWithText("管理").performClick()
        compose.awaitUntil { compose.onAllNodesWithTextCount("中山路1号") > 0 }
        compose.onNodeWithText("中山路1号").performClick()
        compose.awaitUntil { compose.onAllNodesWithTextCount("+ 添加地址") > 0 && compose.onAllNodesWithTextCount("文化广场") > 0 }
        compose.onNodeWithText("文化广场").performClick()
        compose.onNodeWithText("完成").performClick()
        // The sheet counts as closed once + 添加地址 is no longer shown.
        compose.awaitUntil { compose.onAllNodesWithTextCount("+ 添加地址") == 0 }

        // 预览 (activity_preview) has no actions of its own: back on the form, 立即发布.
        compose.onNodeWithText("预览").performClick()
        compose.awaitUntil { compose.onAllNodesWithTextCount("活动详情") > 0 }
        compose.onNodeWithContentDescription("返回").performClick()
        compose.awaitUntil { compose.onAllNodesWithTextCount("立即发布") > 0 }
        compose.onNodeWithText("立即发布").performClick()
        compose.awaitUntil { compose.onAllNodesWithTextCount("发布成功") > 0 }

        // single() also checks that exactly one activity was stored, so a duplicate publish fails
        // here.
        val stored = backend.server.activity.activities.all().single()
        assertEquals(title, stored.get("title").asString)
        assertEquals(userId, stored.get("organizer_id").asString)
        // The stored place is the saved location that was picked, not the park named in the
        // prompt.
        assertEquals("文化广场", stored.get("location_name").asString)
        // 本周六上午9点: the draft's time is the coming Saturday at 09:00, as the form's picker writes it.
        val saturday = LocalDate.now(ZoneId.of("Asia/Shanghai")).with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY))
        assertEquals("$saturday 09:00:00", stored.get("start_time").asString)
        // The home square feed is refreshed and then polled until the new title appears there.
        val interest = HomeViewModel().apply { refreshSquareFeed() }
        compose.awaitUntil { interest.squareFeedItems.any { it.title == title } }
    }

    /** A photo handed on by the home camera opens the full form with it, which is still there after 预览 and back. */
    @Test
    @Config(qualifiers = "w400dp-h900dp")
    fun cameraPhotoFormStaysAfterPreview() {
        backend.signIn("13700000007")
        runBlocking { UserRepository().verifyRealName("王五", "11010519491231002X") }
        val photo = File(compose.activity.cacheDir, "shot.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Assigned during composition. runOnIdle below runs after composition, so nav is set by
        // then.
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "home_camera") {
                composable("home_camera") {}
                publishGraph(nav)
            }
        }
        // As the home graph's camera hands a photo on: kind and uri on its own entry, then navigate.
        compose.runOnIdle {
            nav.currentBackStackEntry!!.savedStateHandle["camera_media_kind"] = "image"
            nav.currentBackStackEntry!!.savedStateHandle["camera_media_uri"] = Uri.fromFile(photo).toString()
            // Both keys are written before navigating, while the home_camera entry is still
            // current.
            nav.navigate("publish_activity")
        }
        compose.awaitUntil { compose.onAllNodesWithTextCount("图片（1）") > 0 }
        compose.onNodeWithText("预览").performClick()
        compose.awaitUntil { compose.onAllNodesWithTextCount("活动详情") > 0 }
        compose.onNodeWithContentDescription("返回").performClick()
        compose.awaitUntil { compose.onAllNodesWithTextCount("预览") > 0 }
        // Exactly one image counter after coming back means the photo survived the round trip
        // without being added twice. The absent 一键生成 shows the full form rather than the AI
        // prompt.
        assertEquals(1, compose.onAllNodesWithTextCount("图片（1）"))
        assertEquals(0, compose.onAllNodesWithTextCount("一键生成"))
    }

    /** A video handed on by the home camera is uploaded and goes out with the activity. */
    @Test
    @Config(qualifiers = "w400dp-h900dp")
    fun cameraVideoIsPublishedWithTheActivity() {
        backend.signIn("13700000008")
        runBlocking { UserRepository().verifyRealName("赵六", "11010519491231002X") }
        // The bytes counting 0 to 63 give the upload a non-empty body.
        val clip = File(compose.activity.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // The draft carries a place and coordinates, so publishing is not held back for a missing
        // location.
        val draft = """{"title":"湖边散步","start_time":"2030-05-01 09:00:00","location_name":"人民公园","location_latitude":31.23,"location_longitude":121.47}"""
        compose.setContent { PublishActivityScreen(onBack = {}, initialVideoUri = Uri.fromFile(clip), initialDraftFileKey = draft) }
        // The activity-scoped instance is read to learn the URL the upload resolved to.
        val video = ViewModelProvider(compose.activity)[ReleaseProgramViewModel::class.java]
        // Publishing waits until the upload has resolved a URL, so the activity is sent with it.
        compose.awaitUntil { video.resolvedVideoUrl() != null && compose.onAllNodesWithTextCount("立即发布") > 0 }
        compose.onNodeWithText("立即发布").performClick()
        compose.awaitUntil { compose.onAllNodesWithTextCount("发布成功") > 0 }
        // The stored video_url must equal that resolved URL.
        assertEquals(video.resolvedVideoUrl(), backend.server.activity.activities.all().single().get("video_url").asString)
    }

    @Test
    fun unverifiedUserIsStoppedAtTheGate() {
        backend.signIn("13700000002")
        // Without verifyRealName, the gate shows its prompt instead of the content.
        showGate()
        compose.awaitUntil { compose.onAllNodesWithTextCount("请先完成实名认证") > 0 }
        assertEquals(0, compose.onAllNodesWithTextCount("发布表单"))
    }

    @Test
    fun publishingWithoutTitleFails() {
        backend.signIn("13700000003")
        val viewModel = PublishActivityViewModel()
        var outcome: Pair<Boolean, String>? = null
        // An empty title must be refused, with the callback reporting failure.
        viewModel.createActivity(CreateActivityRequest(title = "", description = "没有标题")) { success, message, _, _ -> outcome = success to message }
        compose.awaitUntil { outcome != null }
        assertFalse(outcome!!.first)
        // After the refusal, the server's store must still be empty.
        assertTrue(backend.server.activity.activities.all().isEmpty())
    }

    /**
     * Counts nodes whose text matches exactly and returns zero when none do. This lets it serve
     * both for waiting on text and for asserting that text is absent.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String): Int =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
