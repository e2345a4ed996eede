/*
 * Wraps a multi-line Material 3 text field for writing comments in a composable function object.
 * The caller supplies the current text and a change callback, so the field only displays input and
 * reports edits. When the field is empty, the placeholder comes from CommentInputPlaceholder,
 * which receives the optional name of the person being replied to.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class CommentInputFieldContent(
    private val input: String,
    private val onInputChange: (String) -> Unit,
    private val replyToName: String?
) : @Composable () -> Unit {
    @Composable
    override fun invoke(): Unit {
        // Container and indicator colors are all transparent, so the field draws no background and
        // no underline. The text keeps one color whether focused, unfocused or disabled. The
        // cursor, selection handle and selection background share one accent color, with the
        // background at 25% alpha.
        val colors: TextFieldColors = TextFieldDefaults.colors(
            focusedTextColor = Color(4281545523),
            unfocusedTextColor = Color(4281545523),
            disabledTextColor = Color(4281545523),
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            cursorColor = Color(4294934016),
            selectionColors = TextSelectionColors(handleColor = Color(4294934016), backgroundColor = Color(4294934016).copy(alpha = 0.25f)),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        )
        // The 90.dp minimum keeps the box a steady size even when it holds a single line of text.
        val modifier: Modifier = Modifier.fillMaxWidth().heightIn(min = 90.dp)
        // The field always shows input as given, and edits leave only through onInputChange. The
        // text changes on screen only when a recomposition passes in a new input. Without
        // scrolling, the field grows from 3 to 5 lines.
        TextField(
            value = input,
            onValueChange = onInputChange,
            modifier = modifier,
            readOnly = false,
            placeholder = {
                CommentInputPlaceholder(
                    replyToName = replyToName
                )
            },
            singleLine = false,
            maxLines = 5,
            minLines = 3,
            colors = colors
        )
    }
}
