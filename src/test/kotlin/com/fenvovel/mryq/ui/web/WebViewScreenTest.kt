/*
 * Checks WebViewScreen inside a ComponentActivity with a fixed screen size. It covers the title
 * text, the URL handed to the WebView, and the back button, which goes back within the page while
 * it can and only then calls onBack. Robolectric's WebView shadow records loads and back calls
 * without fetching anything. findWebView finds the view by walking the window's view tree depth
 * first.
 */
package com.fenvovel.mryq.ui.web

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The agreement / privacy page: its title, the page it loads, and back inside the page first. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class WebViewScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Counts onBack calls. JUnit creates a new instance for each test, so it starts at 0 every
     * time.
     */
    private var backs = 0

    private fun show(title: String) = compose.setContent {
        WebViewScreen(url = "http://127.0.0.1:9/agreement.html", title = title, onBack = { backs++ })
    }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    /**
     * runOnIdle waits for composition so the WebView is attached, and !! throws if none was found.
     */
    private fun webView(): WebView = compose.runOnIdle { findWebView(compose.activity.window.decorView)!! }

    @Test
    fun showsTheTitleAndLoadsThePage() {
        show("用户协议")

        compose.onNodeWithText("用户协议").assertIsDisplayed()
        assertEquals("http://127.0.0.1:9/agreement.html", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInThePageBeforeLeaving() {
        show("用户协议")
        val webView = webView()
        // With canGoBack true, the first press must call goBack once and leave onBack uncalled.
        // Once canGoBack is false, the second press must call onBack.
        compose.runOnIdle { shadowOf(webView).setCanGoBack(true) }
        compose.onNodeWithContentDescription("返回").performClick()
        compose.runOnIdle {
            assertEquals(1, shadowOf(webView).goBackInvocations)
            assertEquals(0, backs)
            shadowOf(webView).setCanGoBack(false)
        }
        compose.onNodeWithContentDescription("返回").performClick()
        compose.runOnIdle { assertEquals(1, backs) }
    }
}
