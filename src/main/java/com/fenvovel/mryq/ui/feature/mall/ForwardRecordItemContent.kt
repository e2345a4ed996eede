/*
 * Renders one forward record as a flat white rounded card inside a lazy list. The public item
 * function builds only the card shell. It passes the record and the navigation callback on to a
 * private body. That body lays out a wrapping row of three tappable tags, then a result line, a
 * divider and a reason badge. Each tag sends its own MainTab value through onNavigate. When
 * onNavigate is null, the safe calls make every tap do nothing.
 */
package com.fenvovel.mryq.ui.feature.mall

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 转发记录列表项：白色圆角卡片，无阴影
 */
@Composable
internal fun LazyItemScope.ForwardRecordItemContent(
    record: ForwardRecord,
    onNavigate: ((Any?) -> Unit)?,
) {
    // The outer padding spaces neighbouring cards apart: 12dp on each side and 6dp above and
    // below.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        ForwardRecordCardContent(record, onNavigate)
    }
}

/**
 * 卡片内容：角色 · 日拱一卒 · 等级
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ForwardRecordCardContent(
    record: ForwardRecord,
    onNavigate: ((Any?) -> Unit)?,
) {
    // This padding sits inside the card, so text starts 28dp from the screen's side edge (12 +
    // 16).
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // 第一行：角色 · 日拱一卒 · 等级
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
        ) {
            // The first two tags use fixed labels, while the third takes its label from the
            // record. Each tag's colour is looked up from its own text.
            RoleLevelTagText("李老师", RoleLevelUtils.getColorByRole("李老师"), onClick = { onNavigate?.invoke(MainTab.SHUAI) })
            // FlowRow moves pieces to a new line when the width runs out, so a separator can end
            // up at the start of a line.
            Text(" | ", fontSize = 14.sp, color = Color(0xFF353535))
            RoleLevelTagText("日拱一卒", RoleLevelUtils.getColorByRole("日拱一卒"), onClick = { onNavigate?.invoke(MainTab.DAILY) })
            Text(" | ", fontSize = 14.sp, color = Color(0xFF353535))
            RoleLevelTagText(
                text = record.recommendCount,
                color = RoleLevelUtils.getColorByRole(record.recommendCount),
                onClick = { onNavigate?.invoke(MainTab.STUDENT) },
            )
        }
        // 第二行：结果文本
        Spacer(modifier = Modifier.height(6.dp))
        // The blue at 56% opacity shows as a muted blue on the white card.
        Text(
            text = record.resultText,
            fontSize = 14.sp,
            color = Color.Blue.copy(alpha = 0.56f),
            modifier = Modifier.fillMaxWidth(),
        )
        // 橙色分割线
        Spacer(modifier = Modifier.height(8.dp))
        // The 8dp spacers on both sides leave equal gaps above and below the divider.
        HorizontalDivider(color = Orange, thickness = 1.dp)
        Spacer(modifier = Modifier.height(8.dp))
        // 底部标签
        Box(
            modifier = Modifier
                .background(MallRed, RoundedCornerShape(4.dp))
                .padding(horizontal = 8.dp, vertical = 2.dp),
        ) {
            // The badge is only as wide as this text, because its Box has no width modifier.
            Text(
                text = record.reason,
                fontSize = 13.sp,
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
