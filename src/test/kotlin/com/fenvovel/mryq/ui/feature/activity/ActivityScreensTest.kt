/*
 * Drives the activity screens in Robolectric against StubBackend. Each test signs a phone number
 * in, seeds data through the real repositories or API service, composes one screen, and checks
 * what it shows or which route it hands to its navigation callback. Activities are created by
 * publish, which returns the server's id for later calls. A later signIn switches the acting user,
 * so one test can publish as an organizer and then act as someone else. Waits go through
 * awaitUntil, which polls the semantics tree, because the screens load over coroutines rather than
 * at once.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import com.fenvovel.mryq.api.activity.CreateActivityRequest
import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.model.CreateOrderRequest
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.feature.login.StubBackend
import com.fenvovel.mryq.ui.feature.login.awaitUntil
import com.fenvovel.mryq.ui.feature.profile.MyActivityScreen
import com.fenvovel.mryq.ui.navigation.graph.submitComment
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Activity screens whose own coroutines toast after a request, so they resume on the main thread as in the app. */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h900dp")
class ActivityScreensTest {
    /**
     * Order 0 makes the backend rule the outer one, so it is set up before the compose rule and
     * torn down after it.
     */
    @get:Rule(order = 0) val backend = StubBackend()
    /**
     * Compose effects run on a StandardTestDispatcher, which queues coroutines instead of running
     * them eagerly, so results are awaited rather than read right after setContent.
     */
    @get:Rule(order = 1) val compose = createComposeRule(StandardTestDispatcher())

    /**
     * Creates an activity as whoever is signed in and returns activity_id from the JSON body. A
     * non-Success result throws on the cast, which fails the calling test at once.
     */
    private fun publish(title: String): String = runBlocking {
        val r = ActivityRemoteRepository().createActivity(CreateActivityRequest(title = title, description = "$title 简介",
            start_time = "2030-05-01 10:00:00", end_time = "2030-05-01 12:00:00"))
        (r as NetworkResult.Success).data!!.asJsonObject.get("activity_id").asString
    }

    /**
     * Polls until at least one node shows exactly this text, so a screen that is still loading
     * counts as not ready instead of failing.
     */
    private fun waitForText(text: String) = compose.awaitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun detailScreenLeadsToRegistration() {
        backend.signIn("13900000013")
        val id = publish("湖边写生")
        // Switching to a second number before composing means the detail screen is viewed by
        // someone other than the publisher.
        backend.signIn("13900000014")
        val routes = mutableListOf<String>()
        compose.setContent { ActivityDetailScreen(activityId = id, onBack = {}, onNavigate = { routes += it }) }
        waitForText("立即报名")
        compose.onNodeWithText("立即报名").performClick()
        // The button must produce exactly one navigation: the registration route for this id, with
        // type "activity".
        assertEquals(listOf(InterestRoutes.registrationInfo(id, "activity")), routes)
    }

    @Test
    fun participantPublishesAReviewThroughTheScreen() {
        backend.signIn("13900000018")
        val id = publish("茶艺体验")
        backend.signIn("13900000019")
        // The second user joins the activity before the review form is shown.
        runBlocking { ActivityRemoteRepository().registerActivity(id) }
        val navController = NavHostController(backend.context)
        // Stays null until submitComment first reports its state, so waiting for false cannot pass
        // before a submission has begun and ended.
        var submitting: Boolean? = null
        compose.setContent {
            val scope = rememberCoroutineScope()
            PublishCommentScreen(id = id, onPublish = { content, images, location, tags, ratings, flag ->
                scope.launch { submitComment("activity", id, ratings, tags, content, images, location, flag, backend.context, navController) { submitting = it } }
            })
        }
        waitForText("氛围好")
        compose.onNodeWithText("氛围好").performClick()
        // The form's only text field is found by its set-text action.
        compose.onNode(hasSetTextAction()).performTextInput("老师讲解很细致")
        compose.onNode(hasText("发布评论") and hasClickAction()).performClick()
        compose.awaitUntil { submitting == false }

        // A fresh view model reads the comments back from the server, so the checks cover what was
        // stored and not the form's own state.
        val vm = ActivityCommentViewModel()
        vm.loadComments(id, "activity")
        compose.awaitUntil { !vm.isLoading && vm.comments.isNotEmpty() }
        assertEquals("老师讲解很细致", vm.comments.first().content)
        assertEquals(listOf("氛围好"), vm.comments.first().tags)
    }

    @Test
    fun paymentResultShowsTheOrdersPayment() {
        backend.signIn("13900000020")
        // Orders product p2 with alipay. The returned order's payment_id is forced non-null, so an
        // order without one fails the test here.
        val order = runBlocking { NetworkManager.create(MallApiService::class.java).createOrder(CreateOrderRequest(null, "p2", pay_method = "alipay")) }.data
        val routes = mutableListOf<String>()
        compose.setContent { PaymentSuccessScreen(order.payment_id!!, "老花阅读眼镜", "product", order.order_id, {}, { routes += it }) }
        // The screen shows the order id prefixed with NO, and that text appearing means the
        // payment has loaded.
        waitForText("NO${order.order_id}")
        compose.onNodeWithText("查看订单").performClick()
        // Tapping 查看订单 must hand exactly the order id to onNavigate.
        assertEquals(listOf(order.order_id), routes)
    }

    @Test
    fun scannedTicketImageIsRead() {
        val size = 120
        val matrix = QRCodeWriter().encode("ticket:a1:u2", BarcodeFormat.QR_CODE, size, size)
        // The pixel array is row-major: index i maps to column i % size and row i / size. For
        // example, index 121 is column 1, row 1. Each set module becomes a black pixel.
        val bitmap = Bitmap.createBitmap(IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }, size, size, Bitmap.Config.ARGB_8888)
        val file = File(backend.context.cacheDir, "ticket.png")
        // PNG is lossless, so the quality argument is ignored and the decoder reads the exact
        // pixels.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals("ticket:a1:u2", decodeTicketQr(backend.context, Uri.fromFile(file)))
        // An image without a code reads as nothing.
        file.outputStream().use { Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The same file is overwritten with a blank bitmap before this second read.
        assertNull(decodeTicketQr(backend.context, Uri.fromFile(file)))
    }

    @Test
    fun recommendationsListPublishedActivities() {
        backend.signIn("13900000021")
        publish("晨间太极")
        // The activity published just before must appear in the recommendation list with no other
        // setup.
        compose.setContent { ActivityRecommendationScreen(onBack = {}, onNavigate = {}) }
        waitForText("晨间太极")
    }

    @Test
    fun myActivitiesListTheOnesIHost() {
        backend.signIn("13900000022")
        publish("周末骑行")
        compose.setContent { MyActivityScreen() }
        // The hosted tab is chosen before waiting for the published title.
        compose.onNodeWithText("我举办的").performClick()
        waitForText("周末骑行")
    }
}
