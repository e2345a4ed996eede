/*
 * Stacks an optional placeholder under a text field's inner content in one Box. Several parameters
 * are aliases whose defaults chain from one another: alignment to contentAlignment,
 * showPlaceholder to isEmpty to showHintWhenEmpty, placeholder to hint, and expandToFullSize to
 * fillMaxSize. Callers can therefore use either naming, and the later names decide.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun BasicTextFieldDecorationBox(
    showPlaceholder: Boolean = false,
    placeholder: @Composable () -> Unit = {},
    innerTextField: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.CenterStart,
    expandToFullSize: Boolean = false,
    // Other callers' names: contentAlignment for alignment; singleLine fields keep their own height.
    contentAlignment: Alignment = alignment,
    singleLine: Boolean = false,
    isEmpty: Boolean = showPlaceholder,
    showHintWhenEmpty: Boolean = isEmpty,
    hint: @Composable () -> Unit = placeholder,
    fillMaxSize: Boolean = expandToFullSize,
    // A container-only box takes the caller's modifier as is, without filling the width.
    containerOnly: Boolean = false,
) {
    // The local values shadow the early parameters, so passing showPlaceholder=true with
    // showHintWhenEmpty=false hides the placeholder.
    val showPlaceholder = showHintWhenEmpty
    val placeholder = hint
    Box(
        modifier = if (containerOnly) {
            modifier
        } else if (fillMaxSize && !singleLine) {
            modifier.fillMaxSize()
        } else {
            modifier.fillMaxWidth()
        },
        contentAlignment = contentAlignment,
    ) {
        if (showPlaceholder) {
            placeholder()
        }
        // The placeholder is drawn first, so the text field sits on top of it.
        innerTextField()
    }
}
