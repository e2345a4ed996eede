/*
 * Draws a bottom navigation bar of four text tabs with an optional centre image button, placed
 * above the system navigation bar inset. BottomNavBar builds an ordered slot list from hideCenter,
 * then walks it inside a shaped white Surface, drawing either a tab column or the centre button
 * for each slot. A tab tap reports its fixed index through onSelected. The caller owns
 * selectedIndex and must pass the new value back for the highlight to move. The centre button runs
 * its own gesture loop that splits a press into a click or a long press and routes it by
 * isHomePage.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.theme.SilverHairTheme
import com.fenvovel.mryq.utils.rememberStableNavigationBarBottomPadding

/**
 * 底部导航栏组件
 * @param selectedIndex 当前选中的tab索引
 * @param onSelected 选择tab后的回调
 * @param onPublishClick 非首页点击加号的回调
 * @param onHomeCenterClick 首页点击中间按钮的回调
 * @param compact 是否启用紧凑模式
 * @param showLabels 是否显示标签
 * @param showIcons 是否显示图标
 * @param hideCenter 是否隐藏中间按钮
 * @param isHomePage 是否为首页
 */
@Composable
fun BottomNavBar(
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    onPublishClick: () -> Unit = {},
    onHomeCenterClick: () -> Unit = {},
    onHomeCenterLongPressStart: () -> Unit = {},
    onHomeCenterLongPressEnd: () -> Unit = {},
    compact: Boolean = false,
    showLabels: Boolean = true,
    showIcons: Boolean = false,
    hideCenter: Boolean = false,
    isHomePage: Boolean = false
) {
    // 底部导航项列表，包含标签和图标资源
    val items = listOf(
        BottomNavItem("首页", R.drawable.base_home, R.drawable.base_home_sel),
        BottomNavItem("兴趣圈", R.drawable.base_interest, R.drawable.base_interest_sel),
        BottomNavItem("趣友圈", R.drawable.base_friends, R.drawable.base_friends_sel),
        BottomNavItem("我的", R.drawable.base_user, R.drawable.base_user_sel)
    )

    // 构建底部导航槽位列表：分左右两侧和中心
    val slots = buildList {
        // Slot order sets the on-screen order: tabs 0 and 1, then the centre, then tabs 2 and 3.
        // Tab indices stay 0–3 whether or not the centre is present, so the values passed to
        // onSelected don't shift when hideCenter is true.
        add(BottomNavSlot.Tab(0))
        add(BottomNavSlot.Tab(1))
        if (!hideCenter) add(BottomNavSlot.Center)
        add(BottomNavSlot.Tab(2))
        add(BottomNavSlot.Tab(3))
    }

    // 样式常量
    val activeColor = Color(0xFFFD6D03)       // 选中状态颜色
    val inactiveColor = Color(0xFF666666)     // 未选中状态颜色
    val labelFontSize = 18.sp                    // 标签字体大小
    // This Dp is added to the bar height and then used as the Row's bottom padding. That keeps the
    // 60.dp content band above the inset while the white Surface extends beneath it.
    val navBarBottomInset = rememberStableNavigationBarBottomPadding()

    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White),     // 白色背景
        contentAlignment = Alignment.TopStart
    ) {
        // 底部导航栏Surface容器
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(60.dp + navBarBottomInset),
            shape = BottomNavCurveShape(40f, false),
            color = Color.White,
            shadowElevation = 8.dp
        ) {
            // 底部导航项布局容器
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp)
                    .padding(bottom = navBarBottomInset),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 遍历布局槽位进行渲染
                for (slot in slots) {
                    // Every slot gets weight 1f, so with five slots each cell takes a fifth of the
                    // row width. Hiding the centre gives four quarters.
                    when (slot) {
                        // 导航标签项（首页/兴趣圈/趣友圈/我的）
                        is BottomNavSlot.Tab -> {
                            val item = items[slot.index]
                            // Only the tab whose index equals selectedIndex is highlighted. A
                            // value outside 0–3 leaves every tab inactive.
                            val isActive = slot.index == selectedIndex
                            // The press indication is turned off (indication null). The onClick
                            // lambda is remembered with onSelected and slot as keys, so it is
                            // rebuilt only when those change.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        onClick = remember(onSelected, slot) { { onSelected(slot.index) } }
                                    )
                                    .padding(horizontal = 1.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // One line with an ellipsis keeps a long label from wrapping when
                                // the cells get narrow.
                                Text(
                                    text = item.label,
                                    color = if (isActive) activeColor else inactiveColor,
                                    fontSize = labelFontSize,
                                    fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                                    textAlign = TextAlign.Center,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                        }
                        // 中心按钮（创作按钮）
                        BottomNavSlot.Center -> {
                            val iconSize = 38.dp
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .pointerInput(isHomePage) {
                                        // awaitEachGesture runs this block once per press.
                                        // pointerInput is keyed on isHomePage, so the loop
                                        // restarts and reads the current value when that flag
                                        // changes.
                                        awaitEachGesture {
                                            // requireUnconsumed = false lets the gesture start
                                            // even if another handler already consumed the down.
                                            // Consuming it here keeps ancestors from reacting to
                                            // the same press.
                                            val down = awaitFirstDown(requireUnconsumed = false)
                                            down.consume()
                                            // 320ms 内抬起视为点击，否则视为长按
                                            var cancelled = false
                                            // withTimeoutOrNull gives null both on timeout and
                                            // when waitForUpOrCancellation returns null on cancel,
                                            // so the cancelled flag tells the two apart. Three
                                            // cases: a release at 200ms yields a non-null up,
                                            // which is a click. A cancel at 200ms sets cancelled,
                                            // and nothing fires. Still holding at 320ms yields
                                            // null with cancelled false, which is a long press.
                                            val upWithinThreshold =
                                                withTimeoutOrNull(320L) {
                                                    waitForUpOrCancellation().also { if (it == null) cancelled = true }
                                                }
                                            when {
                                                // 手势在 320ms 内被取消，既非点击也非长按
                                                cancelled -> Unit
                                                // The up is consumed before routing the click, so
                                                // only one callback fires per tap: the home action
                                                // on the home page, the publish action elsewhere.
                                                upWithinThreshold != null -> {
                                                    upWithinThreshold.consume()
                                                    if (isHomePage) {
                                                        onHomeCenterClick()
                                                    } else {
                                                        onPublishClick()
                                                    }
                                                }

                                                // Off the home page a long hold fires no callback.
                                                // The code only waits for the release and consumes
                                                // it.
                                                !isHomePage -> {
                                                    waitForUpOrCancellation()?.consume()
                                                }

                                                else -> {
                                                    // The finally block makes onHomeCenterLongPressEnd
                                                    // follow every Start, even when the gesture
                                                    // coroutine is cancelled mid-hold, for example when
                                                    // pointerInput restarts.
                                                    try {
                                                        onHomeCenterLongPressStart()
                                                        // This returns on either release or cancellation, so
                                                        // the hold ends when the finger lifts or the pointer
                                                        // is cancelled.
                                                        waitForUpOrCancellation()?.consume()
                                                    } finally {
                                                        onHomeCenterLongPressEnd()
                                                    }
                                                }
                                            }
                                        }
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                // 中心按钮图标
                                Image(
                                    painter = painterResource(R.drawable.cz_center),
                                    contentDescription = "创作",
                                    modifier = Modifier.size(iconSize),
                                    contentScale = ContentScale.Fit
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The preview shows the first tab selected with every other parameter at its default. The centre
 * button is therefore shown, and its taps go to the empty onPublishClick.
 */
@Preview(showBackground = true)
@Composable
fun PreviewNavBar() {
    SilverHairTheme {
        BottomNavBar(selectedIndex = 0, onSelected = {})
    }
}
