/*
 * Renders the online payment screen body for one activity: a loading view, an error message, or
 * the payment layout with countdown, amount, title, a payment card and a pay button. Inputs are
 * fixed at construction, and an instance is called like a composable with the scaffold padding.
 * Tapping pay calls viewModel.pay, whose event goes to handlePayEvent together with two lambdas:
 * one sets the shared failure-dialog flag, the other stores the payment URL, order id and payment
 * id and then sets showPayWebView. While viewModel.isPaying is true, the button is disabled and a
 * dimmed overlay is drawn over the whole box.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.ui.components.LoadingScreen

/**
 * Brand orange, used for the large amount text and the enabled pay button's container.
 */
private val Orange = Color(0xFFFD6D03)
private val TextSecondary = Color(0xFF999999)

/**
 * The MutableState parameters belong to the caller, so values written here are seen by any other
 * composable that reads the same state objects.
 */
internal class ActivityOnlinePaymentScreenContent(
    private val isLoading: Boolean,
    private val activity: ActivityItem?,
    private val viewModel: ActivityOnlinePaymentViewModel,
    private val activityId: String,
    private val context: Context,
    private val onNavigateToSuccess: (String, String, String, String) -> Unit,
    private val showPaymentFailureDialog: MutableState<Boolean>,
    private val payUrl: MutableState<String>,
    private val alipayOrderId: MutableState<String>,
    private val alipayPaymentId: MutableState<String>,
    private val showPayWebView: MutableState<Boolean>,
) {
    // The invoke operator lets the screen call an instance directly, as content(paddingValues),
    // inside a composable scope.
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The padding is applied once here, so all three branches and the paying overlay stay
        // inside the scaffold insets.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branch order matters: isLoading wins even when activity is already set, and a
            // finished load with a null activity falls through to the error branch.
            when {
                isLoading -> {
                    LoadingScreen()
                }

                // Because activity is a private val, it is smart-cast to non-null inside this
                // branch, which allows activity.title below without a null check.
                activity != null -> {
                    Column(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .padding(horizontal = 16.dp),
                    ) {
                        Spacer(modifier = Modifier.height(24.dp))

                        // 支付倒计时
                        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            // The countdown and amount strings come from view model formatters.
                            // This composable keeps no timer of its own and shows whatever
                            // formatCountdown returns at each recomposition.
                            Text(
                                "支付剩余时间 ${viewModel.formatCountdown()}",
                                color = TextSecondary,
                                fontSize = 14.sp,
                            )
                            Spacer(modifier = Modifier.height(18.dp))
                            // 大字号价格
                            Text(
                                "¥ ${viewModel.formatAmount()}",
                                color = Orange,
                                fontSize = 36.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(modifier = Modifier.height(14.dp))
                            // 商品描述
                            Text(
                                activity.title,
                                color = TextSecondary,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center,
                                lineHeight = 20.sp,
                                modifier = Modifier.padding(horizontal = 12.dp),
                            )
                        }

                        Spacer(modifier = Modifier.height(28.dp))

                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = Color.White,
                        ) {
                            // The card body is delegated to PaymentSurfaceContent, which gets the
                            // same view model as the rest of the screen.
                            PaymentSurfaceContent(viewModel = viewModel)
                        }

                        // A weight(1f) spacer takes all remaining column height, which pushes the
                        // safety note and the pay button to the bottom of the screen.
                        Spacer(modifier = Modifier.weight(1f))

                        // 支付安全提示
                        Text(
                            "支付安全由第三方平台保障",
                            color = TextSecondary,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 12.dp),
                        )

                        // 支付按钮
                        Button(
                            onClick = {
                                viewModel.pay(activityId) { event ->
                                    handlePayEvent(
                                        event,
                                        context,
                                        onNavigateToSuccess,
                                        { showPaymentFailureDialog.value = true },
                                        { url, orderIdValue, paymentIdValue ->
                                            payUrl.value = url
                                            // The URL and both ids are written before the flag is
                                            // raised on the next lines, so code that reacts to
                                            // showPayWebView becoming true already reads the new
                                            // values.
                                            alipayOrderId.value = orderIdValue
                                            alipayPaymentId.value = paymentIdValue
                                            showPayWebView.value = true
                                        },
                                    )
                                }
                            },
                            enabled = !viewModel.isPaying,
                            shape = RoundedCornerShape(24.dp),
                            colors =
                                ButtonDefaults.buttonColors(
                                    containerColor = Orange,
                                    contentColor = Color.White,
                                    disabledContainerColor = Color(0xFFFFB38A),
                                    disabledContentColor = Color.White,
                                ),
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .navigationBarsPadding()
                                    .padding(bottom = 16.dp)
                                    .height(48.dp),
                        ) {
                            Text("立即支付")
                        }
                    }
                }

                else -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The view model's loadError message is shown when present; the fixed
                        // fallback text appears only when it is null.
                        Text(viewModel.loadError ?: "活动信息加载失败", color = TextSecondary, fontSize = 14.sp)
                    }
                }
            }

            // The overlay is declared after the when block, so it is drawn above whichever branch
            // is showing. It fills the padded box with 35% black.
            if (viewModel.isPaying) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.35f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = Color.White,
                    ) {
                        // The overlay's card content is delegated to PaymentOverlayContent, which
                        // receives the same view model.
                        PaymentOverlayContent(viewModel = viewModel)
                    }
                }
            }
        }
    }
}
