/*
 * Draws one square grid cell with an item's text centered at 22 sp. Tapping the cell runs an
 * InputClickAction built from onInputChange, the current input and that cell's item.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

private class GridItemContent(
    private val items: List<String>,
    private val onInputChange: (String) -> Unit,
    private val input: String,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val modifier = Modifier
            .aspectRatio(1f)
            .clickable(onClick = remember(onInputChange, input, item) {
                InputClickAction(onInputChange, input, item)
            })
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            Text(text = item, fontSize = 22.sp)
        }
    }
}
