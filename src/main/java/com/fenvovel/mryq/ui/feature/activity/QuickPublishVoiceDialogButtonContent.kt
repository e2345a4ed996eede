/*
 * Draws the label inside the voice dialog's finish button: a small white spinner while
 * transcription is in progress, otherwise white text.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class QuickPublishVoiceDialogButtonContent(private val isTranscribing: Boolean) {
  @Composable
  operator fun invoke(
    button: RowScope,
  ) {
    // isTranscribing is fixed when the object is built, so the label switches only when a new
    // instance is created with a different value.
    if (isTranscribing) {
      CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
      Text(text = "说完了", color = Color.White, fontSize = 15.sp)
    }
  }
}
