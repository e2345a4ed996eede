/*
 * Daily check-in is exercised two ways, and StubBackend awards 10 points per check-in.
 * checkInAndReward is called directly with states the test keeps, and the check is on the toast,
 * points, signed flag and records after one call and after a repeat. SignInScreen, MyPointsScreen
 * and PointsMallScreen are also rendered after a check-in made through checkInRequest, to check
 * what each shows. The compose rule runs on a StandardTestDispatcher.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.runtime.mutableStateOf
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.api.user.CheckinRecordItem
import com.fenvovel.mryq.ui.feature.login.StubBackend
import com.fenvovel.mryq.ui.feature.login.awaitUntil
import com.fenvovel.mryq.ui.feature.login.latestToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Daily sign-in and points: one check-in a day, its points and record; a second check-in is refused. */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class SignInScreenTest {
    @get:Rule val backend = StubBackend()
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    /**
     * Today's date as yyyy-MM-dd in the default time zone; the check-in record's checkin_date is
     * compared against it.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun checksInOnceAndASecondCheckInIsRefused() {
        backend.signIn("13800000101")
        val api = NetworkManager.create(UserApiService::class.java)
        val points = mutableStateOf(0)
        val records = mutableStateOf<List<CheckinRecordItem>>(emptyList())
        val signedToday = mutableStateOf(false)
        // Passes the enclosing runBlocking scope as the coroutine scope. Only points, records and
        // signedToday are kept for assertions; the other states are new on each call.
        val checkIn: suspend CoroutineScope.() -> Unit = {
            checkInAndReward(
                backend.context, api, points, this, today, mutableStateOf(false), records,
                mutableStateOf(0), mutableStateOf(0), signedToday, mutableStateOf(true)
            )
        }

        runBlocking { checkIn() }

        assertEquals("签到成功", latestToast())
        // One check-in takes points from 0 to 10 and adds exactly one record, dated today.
        assertEquals(10, points.value)
        assertTrue(signedToday.value)
        assertEquals(today, records.value.single().checkin_date)

        runBlocking { checkIn() }

        // The repeat changes nothing: points stay 10 and records stay at one. The toast shows the
        // HTTP status followed by the server's message.
        assertEquals(10, points.value)
        assertEquals(1, records.value.size)
        assertEquals("HTTP 400 今日已打卡", latestToast())
    }

    @Test
    fun aDayAlreadyCheckedInShowsAsSigned() {
        backend.signIn("13800000102")
        // Checked in before the screen is composed, so the first load already reports today as
        // signed.
        runBlocking { checkInRequest(NetworkManager.create(UserApiService::class.java)) }

        compose.activity.setContent { SignInScreen() }

        compose.awaitUntil { shown("今日已签到") }
    }

    @Test
    fun checkInOnThePageShowsTheLuckySignDialog() {
        backend.signIn("13800000105")

        compose.activity.setContent { SignInScreen() }
        compose.onNodeWithText("立即签到").performClick()

        // The dialog's 幸 运 金 text and the signed state must both appear after the on-page
        // check-in.
        compose.awaitUntil { shown("幸 运 金") && shown("今日已签到") }
    }

    @Test
    fun myPointsShowsThePointsEarned() {
        backend.signIn("13800000103")
        runBlocking { checkInRequest(NetworkManager.create(UserApiService::class.java)) }

        compose.activity.setContent { MyPointsScreen() }

        // shown matches whole texts, so 10 must be a node of its own, not part of a longer number.
        compose.awaitUntil { shown("可用积分") && shown("10") }
    }

    @Test
    fun pointsMallShowsThePointsToSpend() {
        backend.signIn("13800000104")
        runBlocking { checkInRequest(NetworkManager.create(UserApiService::class.java)) }

        compose.activity.setContent { PointsMallScreen() }

        // After one check-in, the mall should show 10 points to spend and its empty-list text.
        compose.awaitUntil { shown("我的积分") && shown("10") && shown("暂无可兑换商品") }
    }
}
