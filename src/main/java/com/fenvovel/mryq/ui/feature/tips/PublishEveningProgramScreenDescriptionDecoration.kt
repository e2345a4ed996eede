/*
 * Supplies the decoration for the description text field: a container-only
 * BasicTextFieldDecorationBox that shows descriptionPlaceholder at top start whenever the
 * caller-owned description state is empty.
 */
package com.fenvovel.mryq.ui.feature.tips

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.fenvovel.mryq.ui.components.BasicTextFieldDecorationBox

internal class PublishEveningProgramScreenDescriptionDecoration(
    private val description: MutableState<String>,
) : @Composable (@Composable () -> Unit) -> Unit {
    @Composable
    override fun invoke(
        inner: @Composable () -> Unit,
    ) {
        // isEmpty is read from description on every recomposition, so the placeholder hides on the
        // first typed character.
        BasicTextFieldDecorationBox(
            isEmpty = description.value.isEmpty(),
            placeholder = descriptionPlaceholder,
            innerTextField = inner,
            contentAlignment = Alignment.TopStart,
            containerOnly = true,
        )
    }
}
