package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun BasicTextFieldDecorationBox(
    showPlaceholder: Boolean,
    placeholder: @Composable () -> Unit,
    innerTextField: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.CenterStart,
    expandToFullSize: Boolean = false,
) {
    Box(
        modifier = if (expandToFullSize) {
            modifier.fillMaxSize()
        } else {
            // Otherwise only width is filled and the height follows the content.
            modifier.fillMaxWidth()
        },
        contentAlignment = alignment,
    ) {
        // The placeholder is composed before the text field, so the field draws over it inside the
        // Box.
        if (showPlaceholder) {
            placeholder()
        }
        innerTextField()
    }
}
