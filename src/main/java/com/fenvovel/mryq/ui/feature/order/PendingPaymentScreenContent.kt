/*
 * Shows the pending-payment screen: a loading view, a timeout error with retry, or a scrolling
 * list of order sections, with overlays stacked on top. Inputs are either plain values or
 * MutableState holders shared with the caller. Reading a holder's value inside invoke makes this
 * composable recompose when it changes. Dismiss handlers write back into the same holders, so the
 * caller sees the change.
 */
package com.fenvovel.mryq.ui.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.fenvovel.mryq.model.AddressItem
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.LoadingScreen
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.feature.home.details.ActivityDetailViewModel
import com.fenvovel.mryq.ui.feature.interest.CourseDetailViewModel

import androidx.compose.foundation.layout.PaddingValues

/**
 * Plain parameters are fixed for this instance. MutableState parameters are read and written in
 * place, so they must be the caller's own remembered holders.
 */
internal class PendingPaymentScreenContent(
    private val isLoading: kotlin.Boolean,
    private val isExistingOrder: kotlin.Boolean,
    private val title: kotlin.String,
    private val detailError: kotlin.String,
    private val subTitle: kotlin.String,
    private val price: kotlin.String,
    private val imageUrl: kotlin.String,
    private val needShippingAddress: kotlin.Boolean,
    private val onNavigate: (kotlin.String) -> kotlin.Unit,
    private val orderLoading: MutableState<kotlin.Boolean>,
    private val id: kotlin.String,
    private val type: kotlin.String,
    private val activityViewModel: ActivityDetailViewModel,
    private val courseViewModel: CourseDetailViewModel,
    private val productViewModel: ProductViewModel,
    private val selectedAddress: MutableState<AddressItem?>,
    private val selectedPayment: MutableState<kotlin.String>,
    private val isPaying: MutableState<kotlin.Boolean>,
    private val payStatusText: MutableState<kotlin.String?>,
    private val showPayWebView: MutableState<kotlin.Boolean>,
    private val payUrl: MutableState<kotlin.String?>,
    private val showDebugDialog: MutableState<kotlin.Boolean>,
    private val debugJson: MutableState<kotlin.String?>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Either flag shows the loader. Because the overlays below sit after this if/else in
            // the same Box, they can still appear over the loading view.
            if (isLoading || orderLoading.value) {
                LoadingScreen(modifier = Modifier.padding(padding))
            } else {
                // The error view needs all three conditions. An existing order, a loaded title or
                // a non-timeout error all fall through to the normal list, even if the title is
                // blank.
                if (!isExistingOrder && title.isBlank() && isTimeoutError(detailError)) {
                    Box(
                        modifier = Modifier.fillMaxSize().padding(padding),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Keyed on id, type and the three view models, so the retry lambda is
                        // rebuilt whenever any of them changes and never fetches with a stale id.
                        val onRetry = remember(id, type, activityViewModel, courseViewModel, productViewModel) {
                            {
                                // An empty id makes retry do nothing. A type not listed in the
                                // when also does nothing, and both "product" and
                                // "prod_sf_member_001" reload through the product view model.
                                if (id.isNotEmpty()) {
                                    when (type) {
                                        "course" -> courseViewModel.fetchCourseDetail(id)
                                        "activity" -> activityViewModel.fetchActivityDetail(id)
                                        "product" -> productViewModel.fetchProductDetail(id)
                                        "prod_sf_member_001" -> productViewModel.fetchProductDetail(id)
                                    }
                                }
                                // Ends the lambda with Unit so its type is () -> Unit, which is
                                // what NetworkErrorState expects for onRetry.
                                Unit
                            }
                        }
                        NetworkErrorState(onRetry = onRetry)
                    }
                } else {
                // The scaffold padding is applied first, then an extra 16dp on the left and right.
                // Items are separated by 16dp.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    item {
                        PaymentHeader()
                    }

                    // 订单信息卡片
                    item {
                        OrderInfoItem(title, subTitle, price, imageUrl)
                    }

                    // 选择收货地址
                    if (needShippingAddress) {
                        item {
                            ShippingAddressItem(onNavigate = onNavigate, selectedAddress = selectedAddress)
                        }
                    }

                    // 支付方式选择
                    item {
                        PaymentMethodItem(selectedPayment = selectedPayment)
                    }

                    // 价格汇总
                    item {
                        PriceSummaryItem(title = title, price = price)
                    }

                    item {
                        PaymentActionItem()
                    }
                }
                }
            }

            // Drawn after the main content in the same Box, so it sits on top and dims everything
            // with 35% black while isPaying is true.
            if (isPaying.value) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.35f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = Color.White,
                    ) {
                        PayStatusSurfaceContent(payStatusText = payStatusText)
                    }
                }
            }

            // WebView 支付弹窗
            if (showPayWebView.value && !payUrl.value.isNullOrBlank()) {
                Dialog(
                    onDismissRequest = { showPayWebView.value = false },
                    properties = DialogProperties(usePlatformDefaultWidth = false),
                ) {
                    PayWebViewDialogContent(showPayWebView = showPayWebView, payUrl = payUrl)
                }
            }

            // 调试弹窗
            if (showDebugDialog.value && !debugJson.value.isNullOrBlank()) {
                AlertDialog(
                    onDismissRequest = { showDebugDialog.value = false },
                    confirmButton = {
                        DebugDialogConfirmButton(showDebugDialog = showDebugDialog)
                    },
                    title = { DebugDialogTitle() },
                    text = {
                        DebugDialogText(debugJson = debugJson)
                    },
                )
            }
        }
    }
}
