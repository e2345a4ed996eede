/*
 * Fills the publish button's row with either a small white spinner or the bold submit text, chosen
 * by the caller-owned publishingState flag on each recomposition.
 */
package com.fenvovel.mryq.ui.feature.tips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PublishEveningProgramScreenPublishLabel(
    private val publishingState: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The spinner replaces the text rather than overlaying it, so the row holds exactly one
        // child in either state.
        if (publishingState.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text("提交作品", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
