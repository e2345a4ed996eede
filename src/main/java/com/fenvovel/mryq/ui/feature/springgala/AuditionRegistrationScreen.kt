/*
 * Switches between two views on one saveable flag: a rules page with a bottom register button, and
 * the program upload form. The button sets the flag to open the form. The form's back action
 * clears it, and a successful submit calls this screen's own onBack.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.feature.tips.PublishEveningProgramScreen

/**
 * 春晚海选报名：先展示活动规则，点"立即报名"后在本页打开上传作品表单（与
 * publish_evening_program 同一表单）；表单返回回到规则，提交成功后离开本页。
 */
@Composable
fun AuditionRegistrationScreen(onBack: () -> Unit = {}) {
    // rememberSaveable keeps the form open across configuration changes instead of falling back to
    // the rules.
    var showUploadForm by rememberSaveable { mutableStateOf(false) }

    if (showUploadForm) {
        // onSubmitSuccess is wired to this screen's onBack, so a successful upload leaves
        // registration entirely instead of returning to the rules.
        PublishEveningProgramScreen(
            onBack = { showUploadForm = false },
            onSubmitSuccess = onBack
        )
        // The early return keeps the Scaffold below out of composition while the form is showing.
        return
    }

    // The rules body is the shared galaScheduleRulesContent lambda, passed as the Scaffold content
    // with its inner padding.
    Scaffold(
        topBar = { CommonNavBar(title = "海选报名", onBack = onBack) },
        bottomBar = {
            Surface(color = Color.White, shadowElevation = 8.dp) {
                // navigationBarsPadding comes before the outer padding, so the button clears the
                // system navigation bar and then keeps its 12dp margin.
                Button(
                    onClick = { showUploadForm = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .height(44.dp),
                    shape = RoundedCornerShape(22.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFD6D03))
                ) {
                    Text("立即报名", fontSize = 16.sp, fontWeight = FontWeight.Medium)
                }
            }
        },
        containerColor = Color(0xFFF6F6F6),
        content = galaScheduleRulesContent
    )
}
