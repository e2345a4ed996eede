/*
 * Draws the comment entry box as a controlled text field. It shows the text passed in and reports
 * each edit through onInputChange, so the caller holds the state. The placeholder takes
 * replyToName, so it can change when a reply target is set.
 */
package com.fenvovel.mryq.ui.feature.video

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.ui.feature.springgala.CommentInputPlaceholder as CommunityGalaInputPlaceholder

@Composable
internal fun CommunityGalaCommentInput(
    input: String,
    onInputChange: (String) -> Unit,
    replyToName: String?,
) {
    // Three to five lines and a 90 dp minimum height keep the box from shrinking while empty.
    // Containers and indicators are transparent in every state, and the cursor and selection
    // handles share one accent color, with selection drawn at 25% alpha.
    TextField(
        value = input,
        onValueChange = onInputChange,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 90.dp),
        placeholder = { CommunityGalaInputPlaceholder(replyToName = replyToName) },
        minLines = 3,
        maxLines = 5,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            focusedTextColor = Color(0xFF333333),
            unfocusedTextColor = Color(0xFF333333),
            disabledTextColor = Color(0xFF333333),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            cursorColor = Color(0xFFFF7E00),
            selectionColors = TextSelectionColors(
                handleColor = Color(0xFFFF7E00),
                backgroundColor = Color(0xFFFF7E00).copy(alpha = 0.25f),
            ),
        ),
    )
}
