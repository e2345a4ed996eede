/*
 * Draws a row of two pills that switch a caller-owned string state between "photo" and "video".
 * Each tap writes its value straight into the shared state, so anything reading the state
 * recomposes with the new mode.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ==================== 模式切换 ====================
internal class ModeSwitchContent(
    private val mode: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The selected flag is recomputed from the state on each recomposition. The click
            // lambda is remembered without keys, so the same instance is reused across
            // recompositions instead of a new one being allocated.
            ModePill("照片", mode.value == "photo", remember { { mode.value = "photo" } })
            Spacer(Modifier.width(6.dp))
            ModePill("视频", mode.value == "video", remember { { mode.value = "video" } })
        }
    }
}
