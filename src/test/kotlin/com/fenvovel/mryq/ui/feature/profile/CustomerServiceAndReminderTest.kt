/*
 * Each profile screen is rendered in a bare ComponentActivity, one visible entry is tapped, and
 * the check reads the intent the screen launched from Robolectric's record of started activities.
 * The intent is read inside runOnIdle, so the click and any recomposition it caused have settled
 * first.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Customer service dials its number; reminder settings show the notification switch and open its system page. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class CustomerServiceAndReminderTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * A getter rather than a stored value, so each use asks ApplicationProvider for the
     * application of the current Robolectric run.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The last activity started from the app or the test activity. */
    private fun startedIntent(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun customerServiceDialsItsNumber() {
        compose.activity.setContent { CustomerServiceScreen() }

        // The number is shown with dashes, but the assertion below expects the dial URI without
        // them: 138-0000-0000 on screen becomes tel:13800000000.
        compose.onNodeWithText("138-0000-0000").performClick()

        compose.runOnIdle {
            val intent = startedIntent()!!
            assertEquals(Intent.ACTION_DIAL, intent.action)
            assertEquals("tel:13800000000", intent.dataString)
        }
    }

    @Test
    fun reminderSettingsShowTheSwitchAndOpenTheSystemPage() {
        compose.activity.setContent { ReminderSettingsScreen() }

        // The switch is found by its status label, and tapping it should open the app's
        // notification page rather than toggle anything in place. That page is identified by
        // EXTRA_APP_PACKAGE carrying this app's package name.
        compose.onNodeWithText("已开启").performClick()

        compose.runOnIdle {
            val intent = startedIntent()!!
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
            assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
    }
}
