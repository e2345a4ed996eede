/*
 * Draws one search history entry as plain text with fixed padding, color and size.
 */
package com.fenvovel.mryq.ui.feature.search

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class SearchHistoryItemText constructor(
  private val item: String,
) {
  @androidx.compose.runtime.Composable
  operator fun invoke() {
    // There is no click handling here, so any tap behavior must come from whatever wraps this
    // text.
    Text(text = item, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        color = Color(4284900966L), fontSize = 13.sp)
  }
}
