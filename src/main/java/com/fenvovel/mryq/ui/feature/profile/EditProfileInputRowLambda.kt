package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

// Placeholder content shown in an empty input row of the profile editor.
private fun editProfileInputPlaceholder(
    label: String,
): @Composable () -> Unit = {
    Text(
        text = "请输入$label",
        modifier = Modifier.fillMaxWidth(),
        color = Color(0xFFCCCCCC),
        fontSize = 15.sp,
        textAlign = TextAlign.End,
    )
}
