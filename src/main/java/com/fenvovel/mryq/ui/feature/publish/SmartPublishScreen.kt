/*
 * Builds a voice-publishing screen in Compose with three parts: a fixed-height header with a large
 * title, an empty flexible gap, and a panel held against the lower edge of the screen. The panel
 * has a bordered picker with two text tabs above a 3-by-4 grid of placeholder tiles. Below it is a
 * bordered input box holding a voice icon, a centred prompt and two pill labels. The only state is
 * the selected tab index, kept with remember inside the picker. Tapping a tab writes that index,
 * and recomposition then restyles both tab labels.
 */
package com.fenvovel.mryq.ui.feature.publish

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.components.CommonHeader
import com.fenvovel.mryq.ui.theme.SilverHairTheme

/**
 * A null headerImage falls back to R.drawable.head_bg1, so callers such as the preview can pass
 * nothing. The outer column fills the screen on a light grey background, and the weighted Spacer
 * below the header pushes the function panel to the bottom.
 */
@Composable
fun SmartPublishScreen(headerImage: Int? = null, onBack: () -> Unit = {}) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF9F9F9))
    ) {
        // The header is fixed at 200dp. The title has softWrap off, one line and Clip overflow, so
        // a title wider than the header is cut at the edge instead of wrapping or ending in an
        // ellipsis.
        CommonHeader(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp),
            backgroundImageRes = headerImage ?: R.drawable.head_bg1,
            center = {
                Text(
                    text = "说话！说话！",
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Clip
                )
            }
        )

        // 中间留白，保持内容在底部
        Spacer(modifier = Modifier.weight(1f))

        // 底部功能容器
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 外层圆角容器（带边框）
            Column(
                modifier = Modifier
                    .border(2.dp, Color(0xFFF8D8C9), RoundedCornerShape(10.dp))
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // 选项卡（视频/相册）居中
                var tab by remember { mutableStateOf(0) }
                // Tab index 0 is 视频 and 1 is 相册. The row centres the pair as one group, so the
                // 32dp spacer between them stays the same width on any screen.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // selected is worked out by comparing each tab's index with tab. A click
                    // writes that index, so exactly one of the two labels is drawn bold and black
                    // at a time.
                    TabItem(text = "视频", selected = tab == 0, onClick = { tab = 0 })
                    Spacer(modifier = Modifier.width(32.dp))
                    TabItem(text = "相册", selected = tab == 1, onClick = { tab = 1 })
                }

                // 3 行 4 列的图片网格
                repeat(3) {
                    // weight(1f) splits what is left of the row, after three 8dp gaps, equally
                    // among the four tiles, and aspectRatio(1f) makes each tile square. For
                    // example, a 300dp-wide row gives tiles of (300 - 24) / 4 = 69dp. The grid
                    // does not read tab, so switching tabs changes only the label styling.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        repeat(4) {
                            // Crop fills the whole square before the 4dp rounded clip is applied,
                            // so the image's corners never show past the rounding.
                            Image(
                                painter = painterResource(R.drawable.add),
                                contentDescription = null,
                                modifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(1f)
                                    .clip(RoundedCornerShape(4.dp)),
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                }
            }

            // 功能按钮行（暂无内容）
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {

            }

            // The outer Box and the input container are both 90dp high, so BottomCenter alignment
            // leaves no visible offset.
            Box(modifier = Modifier.fillMaxWidth().height(90.dp), contentAlignment = Alignment.BottomCenter) {
                // 输入区容器
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(90.dp)
                        .background(Color(0xFFFFE0D1), RoundedCornerShape(10.dp))
                        .border(2.dp, Color(0xFFFD6012), RoundedCornerShape(10.dp))
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The inner box's 10dp padding on every side leaves 70dp of height for this
                    // column. That space holds the 24dp icon row, a 6dp gap and the pill row.
                    Column(modifier = Modifier.fillMaxSize()) {
                        // 顶部：语音按钮 + 文案（文案整体居中）
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // 语音按钮
                            Image(
                                painter = painterResource(R.drawable.keydown1),
                                contentDescription = null,
                                modifier = Modifier.size(24.dp)
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            // This Box takes the width left after the icon and the 8dp spacer.
                            // Because of that, the prompt is centred in the space to the right of
                            // the icon, not across the whole input box.
                            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                Text(
                                    text = "按住说话，语音发布!",
                                    color = Color.Black,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                        // 底部：左侧胶囊（深度思考/已联网）
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            ChipItem(text = "深度思考", selected = true)
                            Spacer(modifier = Modifier.width(8.dp))
                            ChipItem(text = "已联网", selected = true)
                        }
                    }
                }
            }
        }
    }
}

/**
 * selected sets two things: the colour (black or grey) and the font weight (bold or normal). The
 * clickable modifier sits on the Column, so the tap area matches the text's own bounds.
 */
@Composable
private fun TabItem(text: String, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = text,
            color = if (selected) Color.Black else Color.Gray,
            fontSize = 18.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}

/**
 * The caller's modifier comes first, so any size or weight it sets is measured outside the border
 * and the 10dp vertical padding. Fit scales the icon to 50dp wide and keeps its proportions, and
 * the orange bold label sits 12dp below it.
 */
@Composable
private fun ActionButton(icon: Int, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .border(2.dp, Color(0xFFF8D8C9), RoundedCornerShape(12.dp))
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.width(50.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(text = label, color = Color(0xFFFD6D03), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The border and the background share the same 12dp rounded shape, so the outline and the fill
 * have matching corners. The 8dp horizontal and 2dp vertical padding keep the pill close around
 * its 12sp text.
 */
@Composable
private fun ChipItem(text: String, selected: Boolean) {
    Box(
        modifier = Modifier
            .border(1.dp, Color(0xFFFD6D03), RoundedCornerShape(12.dp))
            .background(Color(0xFFFFE0D1), RoundedCornerShape(12.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(text = text, color = Color(0xFFFD6D03), fontSize = 12.sp)
    }
}

/**
 * Renders the screen with default arguments inside SilverHairTheme, so the header shows the
 * head_bg1 fallback image.
 */
@Preview
@Composable
private fun Preview() { SilverHairTheme { SmartPublishScreen() } }
