/*
 * Shows a modal reward popup: LuckySignDialog lays out a rounded dark-red card with fixed title,
 * amount and caption texts, then builds an 18-entry list of RewardItem values and renders it as
 * six rows of three RewardCell tiles. RewardCell draws one tile with a 24 dp icon above a
 * single-line name. Nothing is stored between recompositions, and the list is rebuilt each time.
 * The caller decides visibility and must stop composing the dialog when onDismiss fires.
 */
package com.fenvovel.mryq.ui.feature.profile.components

import com.fenvovel.mryq.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

@Composable
fun LuckySignDialog(
    onDismiss: () -> Unit,
    index: Int = 0
) {
    // onDismissRequest fires on back press or a tap outside the card, but the dialog stays up
    // until the caller stops composing it in response.
    Dialog(onDismissRequest = onDismiss) {
        // wrapContentSize lets the card take its content's size. clip comes before background so
        // the dark-red fill is cut to the 24 dp rounded corners instead of drawing square.
        Box(
            modifier = Modifier
                .wrapContentSize()
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFF7A0E2B))
        ) {
            // Only horizontal padding is set here; the vertical space comes from the 30 dp top
            // spacer and the 32 dp bottom spacer.
            Column(
                modifier = Modifier.padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(30.dp))

                // 标题文字：幸运金
                Text(
                    text = "幸 运 金",
                    color = Color(0xFFF6C35C),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )

                Spacer(Modifier.height(12.dp))

                // 中间金额区域
                Text(
                    text = "¥520.88",
                    color = Color(0xFFF6C35C),
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                )

                Spacer(Modifier.height(8.dp))
                Text(
                    text = "真实到账",
                    color = Color.White,
                    fontSize = 14.sp
                )
                Text(
                    text = "存入金币账户",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp
                )

                Spacer(Modifier.height(24.dp))

                // 奖励列表标题
                Text(
                    text = "获得奖励：",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )

                Spacer(Modifier.height(12.dp))

                // 3*6 网格
                val rewardList = listOf(
                    RewardItem("苹果", R.drawable.jb_tp,false),
                    RewardItem("苹果", R.drawable.jb_tp,false),
                    RewardItem("苹果", R.drawable.jb_tp,false),
                    RewardItem("苹果", R.drawable.jb_tp,false),
                    RewardItem("苹果", R.drawable.jb_tp,false),
                    RewardItem("苹果", R.drawable.jb_tp,false),
                    RewardItem("苹果", R.drawable.jb_tp,false),
                    RewardItem("梅子", R.drawable.jb_tp,false),
                    RewardItem("苹果", R.drawable.jb_tp,false),
                    RewardItem("苹果", R.drawable.jb_tp,false),
                    RewardItem("苹果", R.drawable.jb_tp,false),
                    RewardItem("牛肉", R.drawable.jb_tp,false),
                    RewardItem("苹果", R.drawable.jb_tp,false),
                    RewardItem("苹果", R.drawable.jb_tp,false),
                    RewardItem("苹果", R.drawable.jb_tp,false),
                    RewardItem("西瓜\n28", R.drawable.jb_tp,false),
                    RewardItem("苹果", R.drawable.jb_tp,false),
                    RewardItem("苹果", R.drawable.jb_tp,false),
                )

                // The fillMaxWidth here lets each Row, and so each weighted cell, span the card's
                // full content width.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Center
                ) {
                    // rows times cols must not exceed rewardList's size, because cells are read by
                    // index with no bounds check. 6 × 3 = 18 matches the 18 entries exactly, and a
                    // shorter list would throw IndexOutOfBoundsException.
                    val rows = 6
                    val cols = 3
                    // This is a row-major walk: cell (r, c) reads index r * cols + c. For example,
                    // r = 2 and c = 1 give 7, the 梅子 entry, and r = 5 and c = 0 give 15.
                    for (r in 0 until rows) {
                        Row(modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceAround) {
                            for (c in 0 until cols) {
                                // weight(1f) on each of the three cells splits the row width into
                                // equal thirds. The fixed 72 dp height keeps every row the same
                                // height whatever the name length.
                                RewardCell(
                                    item = rewardList[r * cols + c],
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(72.dp) // 3*6 大小合适
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(32.dp))
            }
        }
    }
}

// 单个奖励格子：图标 + 名称
@Composable
fun RewardCell(
    item: RewardItem,
    modifier: Modifier = Modifier
) {
    // background and border share the same 8 dp rounded shape so the fill and the outline line up.
    // Both ARGB colors are white at low alpha (0x33 for the fill, 0x66 for the stroke), so the
    // card's red shows through the tile.
    Box(
        modifier = modifier
            .background(Color(0x33FFFFFF), RoundedCornerShape(8.dp))
            .border(1.dp, Color(0x66FFFFFF), RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center
    ) {
        // A centered column inside the centered Box keeps the icon and label together as one block
        // in the middle of the tile.
        Column(
            modifier = Modifier.padding(4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With contentDescription set to null, accessibility services treat the icon as
            // decorative. ContentScale.Fit keeps the drawable's aspect ratio inside the 24 dp box.
            Image(
                painter = painterResource(item.iconRes),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.height(4.dp))
            // maxLines = 1 keeps the name to a single line. At 10 sp inside a third-width tile,
            // anything past that line is cut off rather than growing the 72 dp cell.
            Text(
                text = item.name,
                color = Color.White,
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}
