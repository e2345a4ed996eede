/*
 * Renders the text label of a search filter chip, and its style depends on whether the chip is
 * selected.
 */
package com.fenvovel.mryq.ui.feature.search

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class SearchFilterChipLabel constructor(
  private val selected: Boolean,
  private val label: String,
) {
  @androidx.compose.runtime.Composable
  operator fun invoke() {
    // Selected labels get the first color and bold weight, and unselected labels get the second
    // color and normal weight; the padding and the 13 sp size are the same in both states.
    Text(text = label, modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
        color = if(selected) Color(4281545523L) else Color(4288256409L), fontSize = 13.sp, fontWeight =
        if(selected) FontWeight.Bold else FontWeight.Normal)
  }
}
