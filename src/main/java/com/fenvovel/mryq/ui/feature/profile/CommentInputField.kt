/*
 * Renders a multi-line comment box whose text is owned by the caller. It shows input and reports
 * each edit through onInputChange without keeping its own state, so the text changes only when the
 * caller passes a new input back in.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class CommentInputField(
    private val input: String,
    private val onInputChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Text keeps one color whether focused, unfocused or disabled. Container and indicator are
        // transparent, so no background or underline is drawn. Cursor, selection handle and a
        // quarter-alpha selection background share one accent color.
        val colors = TextFieldDefaults.colors(
            focusedTextColor = Color(0xFF333333),
            unfocusedTextColor = Color(0xFF333333),
            disabledTextColor = Color(0xFF333333),
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            cursorColor = Color(0xFFFF7E00),
            selectionColors = TextSelectionColors(
                handleColor = Color(0xFFFF7E00),
                backgroundColor = Color(0xFFFF7E00).copy(alpha = 0.25f),
            ),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        )
        // The field shows three to five lines of text and is never shorter than 90 dp.
        TextField(
            value = input,
            onValueChange = onInputChange,
            placeholder = { Text("留下你的评论...") },
            modifier = Modifier.fillMaxWidth().heightIn(min = 90.dp),
            minLines = 3,
            maxLines = 5,
            colors = colors,
        )
    }
}
