/*
 * Runs the mall's order, payment, search and shipping-address flows through their screens and
 * ViewModels against a StubServer started for each test. setUp points the network layer at that
 * server through the mryq.origin property, rebuilds Retrofit and signs in a fresh user by saving
 * its token. The buy and addAddress helpers call MallApiService directly to seed state before a
 * screen composes. Assertions read the server's mall stores (orders, payments, addresses), the
 * visible text or the latest toast. NoWebViewApkFeatures shadows WebViewFeature so the pay page's
 * WebView code sees no optional features under Robolectric.
 */
package com.fenvovel.mryq.ui.feature.mall

import android.app.Application
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import androidx.webkit.WebViewFeature
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.model.AddAddressRequest
import com.fenvovel.mryq.model.CreateOrderRequest
import com.fenvovel.mryq.network.ApiEnvironment
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.stubserver.StubServer
import com.fenvovel.mryq.ui.components.ComposeWebView
import com.fenvovel.mryq.ui.feature.order.AddressViewModel
import com.fenvovel.mryq.ui.feature.order.PendingPaymentScreen
import com.talsatec.silverhair.ui.feature.mall.AddShippingAddressScreen
import com.talsatec.silverhair.ui.feature.mall.MyOrdersScreen
import com.talsatec.silverhair.ui.feature.mall.NewShippingAddressScreen
import com.talsatec.silverhair.ui.feature.mall.OrderDetailScreen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** The mall jobs through their screens and ViewModels against the in-process stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp", instrumentedPackages = ["androidx.webkit"], shadows = [NoWebViewApkFeatures::class])
class MallJobsTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * A new server for each test, started in setUp and shut down in tearDown.
     */
    private lateinit var server: StubServer
    /**
     * The signed-in user's id, which the server returns from createUser.
     */
    private lateinit var me: String
    /**
     * Lazy, so the service is first built inside a test, after setUp has set the origin and
     * invalidated Retrofit.
     */
    private val api by lazy { NetworkManager.create(MallApiService::class.java) }

    @Before
    fun setUp() {
        // The steps are ordered so that ApiEnvironment.init and the Retrofit rebuild run only
        // after this server's origin is in the system property.
        server = StubServer.start()
        System.setProperty("mryq.origin", server.origin)
        val app = ApplicationProvider.getApplicationContext<Application>()
        AuthStorage.init(app)
        ApiEnvironment.init(app)
        NetworkManager.invalidateRetrofit()
        // Saving this user's token makes every later API call and screen request act as this user.
        me = server.createUser("13900002401", "老王")
        AuthStorage.saveToken(server.tokenFor(me))
    }

    @After
    fun tearDown() {
        // The server is stopped before the property is cleared, so nothing rebuilt in between can
        // pick up a missing origin.
        server.shutdown()
        System.clearProperty("mryq.origin")
    }

    /**
     * Text of the custom toast layout's text view. Null when no toast was shown or its view has no
     * such child.
     */
    private fun toast() =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()

    /**
     * hasText matches the whole text here, not a substring. It is true when at least one node
     * shows exactly this text.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * runBlocking makes the order exist on the server before any screen composes. The order is
     * created without an address, and the id comes from the response's data.
     */
    private fun buy(productId: String) = runBlocking {
        api.createOrder(CreateOrderRequest(address_id = null, product_id = productId, quantity = 1, pay_method = "alipay"))
    }.data.order_id

    /**
     * Adds one address as the signed-in user so the checkout screen has one to show.
     */
    private fun addAddress(name: String) = runBlocking {
        api.addAddress(AddAddressRequest(name, "13800000000", "浙江省", "杭州市", "西湖区", "文三路1号"))
    }

    @Test
    fun mallSearchFiltersHotSearches() {
        compose.setContent { MallSearchScreen() }
        // The search field is the only node on this screen that accepts text.
        compose.onNode(hasSetTextAction()).performTextInput("潮鞋")
        compose.onNodeWithText("精工潮鞋").assertExists()
        compose.onNodeWithText("优选美妆").assertDoesNotExist()
        // Replacement rather than input, so the query becomes exactly the new term and not the two
        // terms joined.
        compose.onNode(hasSetTextAction()).performTextReplacement("茶叶")
        compose.onNodeWithText("没有找到相关商品").assertExists()
    }

    @Test
    fun pendingOrderIsCancelledFromMyOrders() {
        // Creates one pending order for product p3, which the list shows by its name.
        val orderId = buy("p3")
        compose.setContent { MyOrdersScreen() }
        compose.waitUntil(10_000) { shown("保温杯") }
        compose.onNodeWithText("取消订单").performClick()
        // Cancelling goes through a confirmation dialog. Without the second click no request is
        // sent.
        compose.onNodeWithText("确认").performClick()
        // Polls the server's order store because the cancel runs asynchronously. The !! throws if
        // the order is gone.
        compose.waitUntil(10_000) { server.mall.orders[orderId]!!.get("status").asString == "cancelled" }
    }

    @Test
    fun orderDetailShowsTheOrder() {
        val orderId = buy("p2")
        compose.setContent { OrderDetailScreen(orderId = orderId, status = "pending") }
        compose.waitUntil(10_000) { shown("老花阅读眼镜") }
        // The pending status must be shown as its label once the order has loaded.
        assertTrue(shown("待付款"))
    }

    @Test
    fun unknownOrderShowsTheServerError() {
        compose.setContent { OrderDetailScreen(orderId = "o-none", status = "") }
        // An unknown id makes the server return an error, and the screen then offers the retry
        // button.
        compose.waitUntil(10_000) { shown("重试") }
    }

    @Test
    fun productCheckoutOpensPayPageAndStaysUnpaid() {
        addAddress("老王")
        compose.setContent { PendingPaymentScreen(id = "p1", contentType = "product") }
        // Waits for both the product and the seeded address line, where the name and phone are
        // joined by two spaces.
        compose.waitUntil(10_000) { shown("银发会员年卡") && shown("老王  13800000000") }
        compose.onNodeWithText("购买").performClick()
        // The pay_url opens in the in-app pay page; the billing stand-in leaves the payment unpaid.
        compose.waitUntil(10_000) { shown("支付宝支付") }
        assertEquals("pending_payment", server.mall.orders.all().single().get("status").asString)
        assertEquals("unpaid", server.mall.payments.all().single().get("status").asString)
    }

    /** The pay page's web view lets only the page it opened use the camera or microphone. */
    @Test
    fun payPageGrantsCaptureOnlyToItsOwnOrigin() {
        // Captured through onWebViewCreated so the test can reach the chrome client that
        // ComposeWebView installs.
        lateinit var web: WebView
        compose.setContent { ComposeWebView(url = "${server.origin}/pay", onWebViewCreated = { web = it }) }
        compose.waitForIdle()
        // Hands the web view's chrome client a video-capture request from the given origin.
        // Returns which callback it called, or "none" if it neither granted nor denied
        // synchronously.
        fun ask(origin: String): String {
            var answer = "none"
            shadowOf(web).webChromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin(): Uri = Uri.parse(origin)
                override fun getResources(): Array<String> = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(resources: Array<String>) { answer = "granted" }
                override fun deny() { answer = "denied" }
            })
            return answer
        }
        assertEquals("denied", ask("https://elsewhere.example/"))
        // The request from the page's own origin is granted, while the foreign one above is
        // denied.
        assertEquals("granted", ask("${server.origin}/"))
    }

    @Test
    fun productCheckoutWithoutAddressIsRefused() {
        // No address is seeded, so the checkout has none to use.
        compose.setContent { PendingPaymentScreen(id = "p1", contentType = "product") }
        compose.waitUntil(10_000) { shown("银发会员年卡") }
        compose.onNodeWithText("购买").performClick()
        // Lets the click finish. The refusal happens in the app before any request, so no server
        // wait is needed.
        compose.waitForIdle()
        assertEquals("无可用收货地址", toast())
        // The order store stays empty, which shows the create-order request was never sent.
        assertTrue(server.mall.orders.all().isEmpty())
    }

    @Test
    fun shippingAddressIsAddedEditedSelectedAndDeleted() {
        // One composition walks the screens as the graph joins them: add, edit, then the list.
        var screen by mutableStateOf("add")
        // Filled in after the add step. The edit branch reads it when screen changes and triggers
        // recomposition.
        var id = ""
        // Set by onAddressSelect in the selectable list.
        var picked: String? = null
        // One composition switches screens through the screen state. The edit branch passes its
        // own keyed ViewModel, so it does not reuse the add screen's ViewModel from the same
        // owner.
        compose.setContent {
            when (screen) {
                "add" -> AddShippingAddressScreen()
                "edit" -> AddShippingAddressScreen(addressId = id, name = "李阿姨", phone = "13700000000", province = "广东省",
                    city = "深圳市", district = "南山区", detailAddress = "科技园1栋", model = viewModel(key = "edit"))
                else -> NewShippingAddressScreen(selectable = true, onAddressSelect = { picked = it.address_id })
            }
        }
        // In order, the fields are receiver, phone, region and detail address.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("李阿姨")
        fields[1].performTextInput("13700000000")
        fields[2].performTextInput("广东省深圳市南山区")
        fields[3].performTextInput("科技园1栋")
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(10_000) { server.mall.addresses.all().isNotEmpty() }
        val added = server.mall.addresses.all().single()
        assertEquals(listOf("广东省", "深圳市", "南山区"), listOf("province", "city", "district").map { added.get(it).asString })
        id = added.get("address_id").asString

        // Recomposes into the edit form, prefilled with the saved values and bound to the new
        // address id.
        screen = "edit"
        // Only the receiver name changes. The server record is then polled until the name matches.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("李大姐")
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(10_000) { server.mall.addresses[id]!!.get("name").asString == "李大姐" }

        screen = "list"
        compose.waitUntil(10_000) { shown("李大姐") }
        // In selectable mode, tapping the address hands it to onAddressSelect, which must report
        // the same id.
        compose.onNodeWithText("李大姐").performClick()
        assertEquals(id, picked)

        // Deletes through a freshly built AddressViewModel rather than the UI. The wait below
        // confirms the server store is empty.
        AddressViewModel().deleteAddress(id)
        compose.waitUntil(10_000) { server.mall.addresses.all().isEmpty() }
    }

    /** An autonomous prefecture is the city, and the city inside it the district. */
    @Test
    fun addressInAnAutonomousPrefectureKeepsItsCityAndDistrict() {
        compose.setContent { AddShippingAddressScreen() }
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("王大爷")
        fields[1].performTextInput("13700000001")
        // The region holds a prefecture-level autonomous prefecture in place of a city. The split
        // must keep it as the city and the city inside it as the district.
        fields[2].performTextInput("湖北省恩施土家族苗族自治州恩施市")
        fields[3].performTextInput("舞阳大街2号")
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(10_000) { server.mall.addresses.all().isNotEmpty() }
        val added = server.mall.addresses.all().single()
        assertEquals(listOf("湖北省", "恩施土家族苗族自治州", "恩施市"), listOf("province", "city", "district").map { added.get(it).asString })
    }

    @Test
    fun addressWithoutReceiverIsNotSent() {
        compose.setContent { AddShippingAddressScreen() }
        // Saving an empty form must stop at the first missing field, the receiver, with a toast.
        compose.onNodeWithText("保存").performClick()
        assertEquals("请输入收货人姓名", toast())
        // The address store stays empty, so no request was made.
        assertTrue(server.mall.addresses.all().isEmpty())
    }
}

/** Under Robolectric there is no WebView APK, so androidx.webkit reports no optional feature (the pay page's WebView). */
@Implements(WebViewFeature::class)
class NoWebViewApkFeatures {
    /**
     * Robolectric replaces the static isFeatureSupported through this JvmStatic companion member.
     * MallJobsTest's Config lists androidx.webkit in instrumentedPackages so a library class can
     * be shadowed, and it registers this class in shadows.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = false
    }
}
