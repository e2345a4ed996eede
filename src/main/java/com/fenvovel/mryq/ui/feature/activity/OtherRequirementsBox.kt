/*
 * Wraps a text field's inner content in a full-size box and draws a grey, one-line hint behind it
 * while the text is blank. Build it with the current text, then invoke it with the inner content.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

internal class OtherRequirementsBox(
    private val otherText: String
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(inner: @androidx.compose.runtime.Composable () -> Unit) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.CenterStart
        ) {
            // isBlank also matches whitespace-only text, so "  " still shows the hint.
            if (otherText.isBlank()) {
                Text(
                    text = "其他补充",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF999999),
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // Composed after the hint, so within the Box it draws on top of the hint. It is drawn
            // whether or not the hint shows.
            inner()
        }
    }
}
