/*
 * Renders each mall catalog screen on its own with createComposeRule and checks it either by the
 * routes it requests or by the text it shows. onNavigate appends to routes, so assertions compare
 * against the Routes builders without a navigation graph. The screens supply their own content
 * here, and no server is started in this file.
 */
package com.fenvovel.mryq.ui.feature.mall

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.fenvovel.mryq.ui.navigation.Routes
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The mall's product catalog: home grid, product detail, one-click forward and the forward history. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h900dp")
class MallCatalogTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Collects every route passed to onNavigate, in order. The list is fresh for each test because
     * each test gets a new instance.
     */
    private val routes = mutableListOf<String>()

    @Test
    fun homeProductOpensItsDetail() {
        compose.setContent { MallHomeScreen(onNavigate = { routes += it }) }
        compose.onNodeWithText("精工潮鞋").performClick()
        // Tapping the tile with this product name must request the detail route for product id 3,
        // and nothing else.
        assertEquals(listOf(Routes.mallProductDetail(3)), routes)
    }

    @Test
    fun detailLeadsToForwardAndHistory() {
        compose.setContent { MallProductDetailScreen(productId = 3, onNavigate = { routes += it }) }
        compose.onNodeWithText("一键转发").performClick()
        compose.onNodeWithText("转发记录").performClick()
        // The two clicks must produce the forward route for the same product and then the history
        // route, in that order.
        assertEquals(listOf(Routes.mallOneClickForward(3), Routes.mallForwardHistory()), routes)
    }

    @Test
    fun forwardCopiesTheProductText() {
        compose.setContent { OneClickForwardScreen(productId = 3) }
        // Limits the match to nodes that are both labelled 一键转发 and clickable.
        compose.onNode(hasText("一键转发") and hasClickAction()).performClick()
        // Robolectric's ClipboardManager keeps the clip in memory, so the copy can be read back
        // right away.
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // If the clip is missing, toString turns the null text into "null", so the assertion fails
        // on that value instead of throwing.
        assertEquals("【黄金】精工潮鞋，好物推荐给你！", clipboard.primaryClip?.getItemAt(0)?.text.toString())
    }

    @Test
    fun historyListsTheForwardedRecords() {
        compose.setContent { MallForwardHistoryScreen() }
        // Checks that a known forwarded record's name is present in the history list.
        compose.onNodeWithText("原厂顶级包厂").assertExists()
    }
}
