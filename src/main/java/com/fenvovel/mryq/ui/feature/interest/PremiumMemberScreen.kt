/*
 * Renders a full-screen member benefits page on a red background, with a fixed purchase bar at the
 * bottom and a floating back button at the top left. PremiumMemberScreen builds a Scaffold whose
 * bottom bar is PremiumMemberPurchaseBar, which picks the button color from the enabled flag and
 * passes both tap callbacks on to PremiumMemberPurchaseBarContent. The scrolling body is a single
 * LazyColumn item holding PremiumMemberContent. Because the Scaffold gets zero insets, each child
 * applies its own status bar or navigation bar padding. While MEMBER_PURCHASE_ENABLED is false, a
 * tap shows a warning toast instead of navigating to the pending payment route.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.fenvovel.mryq.utils.CustomToast

/**
 * Compile-time switch passed to the bar as enabled; it decides both the button color and whether a
 * tap navigates or only warns.
 */
private const val MEMBER_PURCHASE_ENABLED = false

/**
 * Toast text that onDisabled shows while the switch is off.
 */
private const val MEMBER_PURCHASE_DISABLED_TIP = "会员权益未开放，暂不支持购买"

/**
 * onBack is called by the top-left button, and onNavigate receives the route string built by
 * InterestRoutes.pendingPayment; both default to no-ops, so the screen also renders with no host
 * wiring.
 */
@Composable
fun PremiumMemberScreen(
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {}
) {

    // Read here because the toast fires inside a click lambda, where composition locals such as
    // LocalContext cannot be read.
    val ctx = LocalContext.current
    /** 页面底色 */
    val pageBg = Color(0xFFB21E1E)

    /** 底部按钮主色 */
    val buttonOrange = Color(0xFFFF6600)

    /** Scaffold 不自动处理系统区域 */
    val mScaffoldInsets = WindowInsets(0, 0, 0, 0)

    // The Scaffold reports the bottom bar's height through padding, and the body uses it as bottom
    // padding so the list ends above the bar.
    Scaffold(
        bottomBar = {
            PremiumMemberPurchaseBar(
                color = buttonOrange,
                enabled = MEMBER_PURCHASE_ENABLED,
                onClick = {
                    onNavigate(
                        InterestRoutes.pendingPayment(
                            id = "prod_sf_member_001",
                            type = "product"
                        )
                    )
                },
                onDisabled = {
                    CustomToast.warning(ctx, MEMBER_PURCHASE_DISABLED_TIP)
                }
            )
        },

        contentWindowInsets = mScaffoldInsets

    )

    { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(pageBg)
                .padding(
                    /**
                     * 只保留底部安全区。
                     */
                    bottom = padding.calculateBottomPadding()
                ),

            contentAlignment = Alignment.TopStart
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                item {
                    PremiumMemberContent()
                }
            }

            // Drawn after the list with zIndex 3, so it stays above the scrolling content; it
            // needs its own statusBarsPadding because the Scaffold insets are zero, and the 44dp
            // box gives a larger touch target than the 24dp icon.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .zIndex(3f)
                    .statusBarsPadding()
                    .padding(start = 12.dp, top = 8.dp)
                    .size(44.dp)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(R.drawable.back_left),
                    contentDescription = "Back",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
            }
        }

    }
}

/**
 * 底部购买栏。
 *
 * enabled 为 false 时按钮使用置灰色。
 */
@Composable
private fun PremiumMemberPurchaseBar(
    color: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    onDisabled: () -> Unit = {}
) {
    // With enabled false the passed color is ignored, so buttonOrange becomes grey 0xFFCCCCCC.
    val obc = if (enabled) color else Color(0xFFCCCCCC)
    Surface(
        color = Color.White,
        shadowElevation = 8.dp
    ) {

        PremiumMemberPurchaseBarContent(
            obc,
            enabled,
            onClick,
            onDisabled,
            color
        )
    }
}

/**
 * 会员权益介绍（红底页面上的白字内容）。
 */
@Composable
private fun PremiumMemberContent() {
    // The 64dp top padding sits below the status bar and clears the back button, which ends at 8dp
    // + 44dp = 52dp.
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .statusBarsPadding()
            .padding(start = 20.dp, end = 20.dp, top = 64.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        androidx.compose.material3.Text(
            text = "尊享会员",
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
        )
        androidx.compose.foundation.layout.Spacer(Modifier.height(24.dp))
        // Each benefit gets its own rounded card, and 12% white over the red page gives a lighter
        // tint; adding a benefit only needs another string here.
        listOf("精品课程免费学", "活动报名优先", "专属会员活动", "商城会员价").forEach { benefit ->
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                shape = RoundedCornerShape(12.dp),
                color = Color.White.copy(alpha = 0.12f)
            ) {
                androidx.compose.material3.Text(
                    text = benefit,
                    color = Color.White,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)
                )
            }
        }
    }
}

/**
 * 购买按钮：buttonColor 是当前显示的颜色，enabled 为 false 时点击只走 onDisabled。
 */
@Composable
private fun PremiumMemberPurchaseBarContent(
    buttonColor: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    onDisabled: () -> Unit,
    @Suppress("UNUSED_PARAMETER") enabledColor: Color
) {
    // The clickable stays active while disabled so a tap can still reach onDisabled. Because
    // padding comes before background and clickable, only the 48dp pill is drawn and takes taps.
    // navigationBarsPadding keeps the pill above the system bar, since the Scaffold insets are
    // zero.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .height(48.dp)
            .background(buttonColor, RoundedCornerShape(24.dp))
            .clickable { if (enabled) onClick() else onDisabled() },
        contentAlignment = Alignment.Center
    ) {
        // The label and its color do not change with enabled; only the pill background does.
        androidx.compose.material3.Text(
            text = "立即开通",
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
