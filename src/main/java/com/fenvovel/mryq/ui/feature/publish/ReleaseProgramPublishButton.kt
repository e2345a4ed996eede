/*
 * Draws the full-width orange publish button for a program, and a tap hands off to
 * viewModel.publishProgram. The button stays disabled, shown grey, while videoUrl holds null.
 * Because the State is read during composition, the button recomposes and enables as soon as a
 * video URL arrives.
 */
package com.fenvovel.mryq.ui.feature.publish

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ReleaseProgramPublishButton(
    viewModel: ReleaseProgramViewModel,
    videoUrl: State<String?>
) {
    Box(modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp), contentAlignment = Alignment.TopStart) {
        androidx.compose.material3.Button(
            onClick = { viewModel.publishProgram() },
            modifier = Modifier.fillMaxWidth().height(44.dp),
            enabled = videoUrl.value != null,
            shape = RoundedCornerShape(22.dp),
            colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                containerColor = Color(0xFFFD6D03),
                disabledContainerColor = Color(0xFFCCCCCC)
            )
        ) {
            Text(text = "发布", fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
    }
}
