/*
 * Shows a "下一步" text button that hands the current preview to a navigation callback. On tap it
 * reads the preview URI and kind from shared states. If both are set, it calls the callback with
 * the route "publish_dynamic", the kind and the URI as a string.
 */
package com.fenvovel.mryq.ui.feature.home

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PublishButtonContent(
    private val previewUri: MutableState<Uri?>,
    private val previewKind: MutableState<String?>,
    private val onNavigateWithMedia: (String, String, String) -> Unit
) {
    @Composable
    operator fun invoke() {
        // The lambda is rebuilt only when the callback changes. The states are read inside it at
        // tap time, so later preview changes are picked up without rebuilding it.
        val onNext = remember(onNavigateWithMedia) {
            {
                val uri = previewUri.value
                val kind = previewKind.value
                // If either value is null, for example a URI chosen but no kind yet, the tap does
                // nothing.
                if (uri != null && kind != null) {
                    onNavigateWithMedia("publish_dynamic", kind, uri.toString())
                }
            }
        }
        Text(
            text = "下一步",
            modifier = Modifier
                .clickable(onClick = onNext)
                .padding(horizontal = 22.dp, vertical = 10.dp),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
