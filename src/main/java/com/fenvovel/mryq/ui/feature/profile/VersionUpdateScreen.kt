/*
 * Renders a version update page with a Material3 Scaffold: a header with a back icon and a
 * centered title, a full-width green button pinned in the bottom bar, and a body column holding
 * the version notice and changelog lines. All text, including the version number, is fixed
 * literals, so the screen keeps no state. Its only outward effect is the onBack callback, which
 * the caller supplies for navigation.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.components.CommonHeader

/**
 * 版本更新页
 */
@Composable
fun VersionUpdateScreen(
    onBack: () -> Unit = {}
) {
    // Scaffold passes the header and bottom button heights as padding to the content lambda; the
    // Column applies it first so no text is drawn under either bar.
    Scaffold(
        topBar = {
            CommonHeader {
                // A Box rather than a Row lets the icon and title overlap, so the title centers on
                // the full width whatever the icon's size.
                Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp)) {
                    // The click handler sits on the 24dp image itself, so only that area triggers
                    // onBack; with the default empty lambda, as in the preview, tapping does
                    // nothing.
                    Image(
                        painter = painterResource(R.drawable.back_left),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp).align(Alignment.CenterStart).clickable { onBack() },
                        contentScale = ContentScale.Fit
                    )
                    Text(
                        text = "版本更新",
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.Black,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        },
        containerColor = Color(0xFFF9F9F9),
        bottomBar = {
            Button(
                onClick = { },
                modifier = Modifier.fillMaxWidth().padding(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF00B773), // 按钮背景颜色
                    contentColor = Color.White          // 按钮文字颜色
                ),
                shape = RoundedCornerShape(12.dp) // 按钮形状
            ) {
                Text(text = "立即更新", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(horizontal = 10.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Row {
                Text(text = "有新版本，快来体验一下吧！")
                Text(text = "1.0.1", color = Color(0xFFFE7448))
            }


            // Empty fixed-height Rows act as vertical spacers: 20dp before the changelog heading
            // and 2dp after it.
            Row(modifier = Modifier.height(20.dp)) {}
            Text(text = "更新文档:")
            Row(modifier = Modifier.height(2.dp)) {}

            Text(text = "1.修复后发帖或转发帖子，却报未实名的Bug")
            Text(text = "1.修复后发帖或转发帖子，却报未实名的Bug")
            Text(text = "1.修复后发帖或转发帖子，却报未实名的Bug")
        }
    }
}

@Preview
@Composable
fun PreviewVersionUpdateScreen() {
    VersionUpdateScreen()
}
