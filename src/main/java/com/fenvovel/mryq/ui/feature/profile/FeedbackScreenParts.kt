package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 意见输入框：白色圆角卡片，内容为空时显示提示文字 */
@Composable
internal fun FeedbackInputPanel(
    value: String,
    onValueChange: (String) -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        shape = RoundedCornerShape(12.dp),
        color = Color.White
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 160.dp)
                .padding(16.dp),
            textStyle = TextStyle(color = Color(0xFF333333), fontSize = 14.sp, lineHeight = 20.sp),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.TopStart) {
                    if (value.isEmpty()) {
                        Text(
                            text = "请输入您的意见或建议",
                            color = Color(0xFFBBBBBB),
                            fontSize = 14.sp
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}

/** “我的反馈”列表标题 */
@Composable
internal fun FeedbackHistoryHeader() {
    Column {
        Spacer(modifier = Modifier.height(10.dp))
        Text("我的反馈", color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(10.dp))
    }
}

/** 反馈卡片右侧气泡里的回复状态 */
@Composable
internal fun FeedbackCardBody(item: FeedbackItem) {
    Text(
        text = if (item.isReplied) "已回复" else "待回复",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = Color(0xFF4D4DCE),
        fontSize = 12.sp
    )
}
