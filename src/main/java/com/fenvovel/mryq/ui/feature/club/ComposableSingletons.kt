/*
 * Holds one shared row-scoped composable that draws the bold white 16 sp reload label, used as
 * button content.
 */
package com.fenvovel.mryq.ui.feature.club

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 重新加载按钮的内容。
 */
object ComposableSingletons {
  /**
   * As an object property, this lambda is a single instance reused wherever it is referenced.
   */
  val lambda1: @Composable RowScope.() -> Unit = {
      Text(
        text = "重新加载",
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
      )
  }
}
