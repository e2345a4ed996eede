/*
 * Draws a white 3 dp underline at the selected tab's measured position in a Material 3 tab row.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class TabIndicatorDrawer(private val selectedTab: Int) {

    @Composable
    operator fun invoke(tabPositions: List<TabPosition>) {
        // Skips drawing when selectedTab has no measured position, which avoids indexing past the
        // list.
        if (selectedTab < tabPositions.size) {
            TabRowDefaults.SecondaryIndicator(
                modifier = with(TabRowDefaults) { Modifier.tabIndicatorOffset(tabPositions[selectedTab]) },
                height = 3.dp,
                color = Color.White
            )
        }
    }
}
