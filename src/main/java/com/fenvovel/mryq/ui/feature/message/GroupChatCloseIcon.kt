/*
 * Draws a white 28dp close icon whose accessibility label reads "关闭" (close).
 */
package com.fenvovel.mryq.ui.feature.message

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Takes no parameters, so size, tint and label are fixed. Any click handling or placement comes
 * from the caller.
 */
@Composable
internal fun GroupChatCloseIcon() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "关闭",
        modifier = Modifier.size(28.dp),
        tint = Color.White
    )
}
