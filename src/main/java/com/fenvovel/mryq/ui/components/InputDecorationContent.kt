/*
 * Decorates the chat input field: when isInputExpanded is true it is multi-line and top-aligned,
 * otherwise single-line and vertically centred, with a one-line ellipsized placeholder.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow

internal class InputDecorationContent(
    private val value: String,
    private val showCenteredPlaceholder: Boolean,
    private val isInputExpanded: Boolean,
    private val placeholder: String,
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // The inline placeholder is hidden while showCenteredPlaceholder is true, so only one
        // placeholder shows; whitespace-only input still counts as empty.
        BasicTextFieldDecorationBox(
            innerTextField = inner,
            singleLine = !isInputExpanded,
            placeholder = {
                Text(
                    text = placeholder,
                    style = HomeChatInputPlaceholderStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            showPlaceholder = value.isBlank() && !showCenteredPlaceholder,
            contentAlignment = if (isInputExpanded) Alignment.TopStart else Alignment.CenterStart,
        )
    }
}
