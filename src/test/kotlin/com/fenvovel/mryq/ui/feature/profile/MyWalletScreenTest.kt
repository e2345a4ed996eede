/*
 * A user is signed in through StubBackend, a balance is written straight into that account's
 * stored user record, and the check waits for MyWalletScreen to show it.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.fenvovel.mryq.ui.feature.login.StubBackend
import com.fenvovel.mryq.ui.feature.login.awaitUntil
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The wallet shows the balance from user/info. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class MyWalletScreenTest {
    @get:Rule val backend = StubBackend()
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun showsTheBalanceFromUserInfo() {
        val id = backend.signIn("13800000091")
        // The property is added before setContent, so the screen's first user/info fetch already
        // sees it. The stored 12.5 is expected back as 12.50, with two decimals.
        backend.server.accounts.user(id)!!.addProperty("balance", 12.5)

        compose.activity.setContent { MyWalletScreen() }

        // The balance arrives from a network call after the first composition, so the check polls
        // for the text rather than asserting once.
        compose.awaitUntil { compose.onAllNodesWithText("12.50").fetchSemanticsNodes().isNotEmpty() }
    }
}
