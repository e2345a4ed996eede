/*
 * Checks the publish form when it starts from a draft given as a JSON string. A draft without a
 * place must not be published, and a draft without an activity type shows a label that the type
 * sheet clears. Both tests count text nodes rather than asserting a single one, so they can check
 * both absence and duplicates.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fenvovel.mryq.ui.feature.login.StubBackend
import com.fenvovel.mryq.ui.feature.login.awaitUntil
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The publish form with an AI draft: publishing is held back until a location is chosen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PublishActivityScreenTest {
    @get:Rule(order = 0)
    val backend = StubBackend()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Counts nodes whose text matches exactly, giving zero when none do.
     */
    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    @Test
    fun publishingTheDraftNeedsALocation() {
        backend.signIn("13700000004")
        compose.setContent {
            // The draft has a title and start time but no location.
            PublishActivityScreen(onBack = {}, initialDraftFileKey = "{\"title\":\"周日湖边健步走\",\"start_time\":\"2030-05-02 09:00:00\"}")
        }
        compose.awaitUntil { count("周日湖边健步走") > 0 && count("立即发布") > 0 }
        compose.onNodeWithText("立即发布").performClick()
        compose.awaitUntil { count("请选择活动地点") > 0 }
        // Showing the warning is not enough on its own: nothing may have been stored either.
        assertTrue(backend.server.activity.activities.all().isEmpty())
    }

    @Test
    fun theDraftTypeSheetSetsTheType() {
        backend.signIn("13700000005")
        compose.setContent { PublishActivityScreen(onBack = {}, initialDraftFileKey = "{\"title\":\"周日湖边健步走\"}") }
        compose.awaitUntil { count("未识别活动类型") > 0 }
        compose.onNodeWithText("修改").performClick()
        compose.awaitUntil { count("太极") > 0 }
        compose.onNodeWithText("太极").performClick()
        // Exactly one 太极 must remain once the unrecognised-type label is gone.
        compose.awaitUntil { count("未识别活动类型") == 0 && count("太极") == 1 }
    }
}
