/*
 * Builds a feedback screen in Jetpack Compose. A Scaffold holds a bottom button and a column with
 * a header carrying a back action. Below the header, a lazy list shows an input panel, a history
 * header, one card per feedback item and a trailing spacer. Text typed into the panel lives in
 * remembered state owned by FeedbackScreen and returns through the onValueChange callback. Each
 * card sets its bubble style from the item's isReplied flag, and a modifier extension draws a
 * dashed rounded outline behind content.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.mryq.ui.components.CommonHeader

@Composable
fun FeedbackScreen(onBack: () -> Unit = {}) {
    // Uses remember rather than rememberSaveable, so typed text survives recomposition but is lost
    // when the activity is recreated, for example on rotation.
    val feedbackText = remember { mutableStateOf("") }
    // The list is created once per entry into composition and never changes. Only its first entry
    // has isReplied set to true, so both bubble styles appear on screen.
    val feedbackList = remember {
        listOf(
            FeedbackItem("您好！准备去南昌参加总决赛，下载证书，而证书左下角显示不出来二维码，请问怎么回事？", "2026-01-26 14:07:51", true),
            FeedbackItem("您好！准备去南昌参加总决赛，下载证书，而证书左下角显示不出来二维码，请问怎么回事？", "2026-01-26 14:07:51", false),
            FeedbackItem("您好！准备去南昌参加总决赛，下载证书，而证书左下角显示不出来二维码，请问怎么回事？", "2026-01-26 14:07:51", false),
            FeedbackItem("您好！准备去南昌参加总决赛，下载证书，而证书左下角显示不出来二维码，请问怎么回事？", "2026-01-26 14:07:51", false)
        )
    }

    Scaffold(
        bottomBar = {
            Button(
                onClick = {},
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
                Text(text = "提交", fontSize = 16.sp)
            }
        },
        containerColor = Color(0xFFF9F9F9),
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            CommonHeader {
                // onBack defaults to an empty lambda, so the icon has no effect unless a caller
                // passes one.
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null
                    )
                }
                Text(text = "意见反馈", fontSize = 18.sp)
            }
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 10.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    FeedbackInputPanel(
                        value = feedbackText.value,
                        onValueChange = { feedbackText.value = it }
                    )
                }
                item {
                    FeedbackHistoryHeader()
                }
                // No key is given, so rows are identified by position. Reordering the list would
                // reuse row state by index.
                items(feedbackList) { item ->
                    FeedbackCard(item)
                }
                // spacedBy also applies before this item, so the last card ends up with 12dp plus
                // 20dp of space below it.
                item {
                    Spacer(modifier = Modifier.height(20.dp))
                }
            }
        }
    }
}

@Composable
fun FeedbackCard(item: FeedbackItem) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color.White
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = item.content,
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    color = Color(0xFF4D4DCE),
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
                // 右侧气泡
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = if (item.isReplied) Color(0xFF4D4DCE).copy(alpha = 0.1f) else Color.White,
                    border = if (!item.isReplied) BorderStroke(1.dp, Color(0xFF4D4DCE)) else null
                ) {
                    FeedbackCardBody(item)
                }
            }
            
            Spacer(modifier = Modifier.height(6.dp))
            
            Text(
                text = "时间:${item.time}",
                color = Color(0xFF444444),
                fontSize = 12.sp
            )
        }
    }
}

/**
 * drawBehind paints under this node's content. The stroke is centered on the bounds edge, so half
 * its width falls outside: at 2dp and density 2, the stroke is 4px and 2px lie outside. The dash
 * pattern of 10 on and 10 off is in pixels, not dp, so dashes look shorter on denser screens.
 */
fun Modifier.dashedBorder(width: Dp, color: Color, radius: Dp): Modifier = this.then(
    Modifier.drawBehind {
        val stroke = Stroke(
            width = width.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
        )
        val cornerRadiusPx = radius.toPx()
        drawRoundRect(
            color = color,
            cornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx),
            style = stroke
        )
    }
)

/**
 * Renders the screen with its default no-op back handler and the fixed sample list.
 */
@Preview(showBackground = true)
@Composable
fun FeedbackScreenPreview() {
    FeedbackScreen()
}
