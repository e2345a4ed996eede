/*
 * Draws the pending payment bottom bar and starts payment when its button is tapped. The price
 * appears as a currency sign, the price string and a unit label, followed by a fixed-size gradient
 * button. On a tap, the click handler checks two guards, cancels any earlier payment job held in
 * payJobState, and launches PendingPaymentCoroutine in the caller's scope with the services,
 * callbacks and MutableState holders this function receives. The bar keeps no state of its own; it
 * relies on the caller's holders and reads their values only when the button is tapped.
 */
package com.fenvovel.mryq.ui.feature.order

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import com.fenvovel.mryq.api.activity.ActivityApiService
import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.model.AddressItem
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Bottom bar of the pending payment screen: price on the left, pay button on the right. */
@Composable
internal fun PendingPaymentBarContent(
    needShippingAddress: Boolean,
    context: Context,
    coroutineScope: CoroutineScope,
    isExistingOrder: Boolean,
    id: String,
    type: String,
    mallApiService: MallApiService,
    gson: Gson,
    activityApiService: ActivityApiService,
    onBack: () -> Unit,
    onNavigateToSuccess: (String, String) -> Unit,
    title: String,
    price: String,
    isPayingState: MutableState<Boolean>,
    selectedAddressState: MutableState<AddressItem?>,
    payJobState: MutableState<Job?>,
    payStatusTextState: MutableState<String?>,
    selectedPaymentState: MutableState<String>,
    debugJsonState: MutableState<String?>,
    showDebugDialogState: MutableState<Boolean>,
    payUrlState: MutableState<String?>,
    alipayOrderIdState: MutableState<String?>,
    alipayPaymentIdState: MutableState<String?>,
    showPayWebViewState: MutableState<Boolean>,
    isPollingAlipayState: MutableState<Boolean>,
) {
    // Arrangement.End packs the price group and the button against the right edge, and
    // navigationBarsPadding keeps the bar above the system navigation bar.
    Row(
        modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp, 12.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Alignment.Bottom lines up the bottoms of the three texts, which have different sizes;
        // the small bottom paddings on the sign and the unit lift them slightly against the larger
        // price.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            Text(
                text = "¥",
                modifier = Modifier.padding(bottom = 2.dp),
                color = Color(0xFFFF7E22),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // The price string is shown exactly as given, with no parsing or formatting, so an
            // empty string leaves only the sign and the unit.
            Text(
                text = price,
                color = Color(0xFFFF7E22),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "元",
                modifier = Modifier.padding(start = 2.dp, bottom = 3.dp),
                color = Color(0xFFFF7E22),
                fontSize = 14.sp
            )
        }
        Spacer(modifier = Modifier.width(16.dp))
        // The handler is remembered under these keys and is rebuilt only when one of them changes.
        // The MutableState holders are not keys, but the handler reads their value at tap time
        // instead of capturing it, so it sees the current flags and selections.
        Button(
            onClick = remember(
                needShippingAddress, 
                context, 
                coroutineScope, 
                isExistingOrder,
                id,
                type,
                mallApiService,
                gson,
                activityApiService,
                onBack,
                onNavigateToSuccess,
                title
            ) {
                {
                    // While isPayingState is true, a tap does nothing, so repeated taps cannot
                    // launch another job.
                    if (isPayingState.value) {
                        Unit
                    } else if (needShippingAddress && selectedAddressState.value == null) {
                        // When an address is required but none is selected, only a warning toast
                        // appears and no job starts. When needShippingAddress is false, the
                        // address is not checked, so a null selection passes through.
                        CustomToast.warning(context, "无可用收货地址")
                    } else {
                        // Any earlier job is cancelled before a new one is stored, so payJobState
                        // holds at most the latest launch. Cancelling a job that has already
                        // finished has no effect.
                        val job = payJobState.value
                        if (job != null) {
                            job.cancel()
                        }
                        // The coroutine receives the state holders themselves rather than their
                        // current values, so it can update the screen through them.
                        payJobState.value = coroutineScope.launch(
                            block = PendingPaymentCoroutine(
                                isExistingOrder,
                                id,
                                type,
                                context,
                                onBack,
                                onNavigateToSuccess,
                                title,
                                isPayingState,
                                payStatusTextState,
                                selectedAddressState,
                                selectedPaymentState,
                                mallApiService,
                                gson,
                                debugJsonState,
                                activityApiService,
                                showDebugDialogState,
                                payUrlState,
                                alipayOrderIdState,
                                alipayPaymentIdState,
                                showPayWebViewState,
                                isPollingAlipayState
                            )
                        )
                    }
                }
            },
            modifier = Modifier.height(44.dp).width(120.dp),
            shape = RoundedCornerShape(22.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                contentColor = Color.White
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            // Because the container is transparent and the content padding is zero, this Box fills
            // the whole 120 by 44 dp button, and its gradient becomes the button surface. The endX
            // of infinity stretches the gradient across the full width. A 22 dp radius, half the
            // height, gives a pill shape that keeps the gradient inside it.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.fillMaxSize().background(
                    brush = Brush.horizontalGradient(
                        0.0f to Color(0xFFFF6F00),
                        1.0f to Color(0xFFFFAB40),
                        startX = 0.0f,
                        endX = Float.POSITIVE_INFINITY,
                        tileMode = TileMode.Clamp
                    ),
                    shape = RoundedCornerShape(22.dp)
                )
            ) {
                // The label stays the same whether or not a payment is running.
                Text(
                    text = "购买",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
