/*
 * Draws a stateless tab strip with a filter toggle. The caller owns the selected index and the
 * filter-expanded flag; taps only report through onTabSelected and onFiltersExpandedChange, so
 * nothing changes on screen until the caller passes new values back. The titles sit in a weighted,
 * horizontally scrolling row, so a long list scrolls while the toggle on the right keeps its
 * place.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 发现页分类标签：可横向滚动的标签行，右侧“筛选”开关展开/收起筛选面板。
 */
@Composable
fun DiscoveryCategoryTabs(
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
    filtersExpanded: Boolean,
    onFiltersExpandedChange: (Boolean) -> Unit,
    tabTitles: List<String>,
    modifier: Modifier = Modifier,
) {
    // The outer row's white background and padding frame both the scrolling tabs and the toggle,
    // and it centers them vertically so the toggle lines up with the tab labels.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the tabs only the width left after the spacer and toggle are measured,
        // so many tabs scroll instead of pushing the toggle off screen.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Selection is by position alone: an index outside 0 until tabTitles.size, such as -1,
            // highlights no tab. Reordering the titles does not remap selectedIndex.
            tabTitles.forEachIndexed { index, title ->
                val selected = index == selectedIndex
                // The click area covers both label and indicator. Tapping the tab that is already
                // selected still calls onTabSelected, and the caller decides what that means.
                Column(
                    modifier = Modifier.clickable { onTabSelected(index) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The selected label is 1sp larger and bold, so it grows slightly wider than
                    // when it was idle.
                    Text(
                        text = title,
                        color = if (selected) Color(0xFF1A1A1A) else Color(0xFF999999),
                        fontSize = if (selected) 16.sp else 15.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    )
                    Spacer(Modifier.height(4.dp))
                    // The indicator keeps its space on every tab so the labels do not shift.
                    Box(
                        modifier = Modifier
                            .width(16.dp)
                            .height(3.dp)
                            .background(
                                if (selected) Color(0xFFFD6D03) else Color.Transparent,
                                RoundedCornerShape(2.dp),
                            ),
                    )
                }
            }
        }
        // This fixed gap keeps the toggle from touching the last visible tab while the strip
        // scrolls.
        Spacer(Modifier.width(12.dp))
        // The toggle asks for the opposite of the current flag: collapsed (false) requests true.
        // It does not flip anything itself.
        Row(
            modifier = Modifier.clickable { onFiltersExpandedChange(!filtersExpanded) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "筛选",
                color = if (filtersExpanded) Color(0xFFFD6D03) else Color(0xFF666666),
                fontSize = 14.sp,
            )
            // The arrow has no content description because the adjacent text already labels the
            // control. It turns orange together with the text when expanded.
            Icon(
                imageVector = if (filtersExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                tint = if (filtersExpanded) Color(0xFFFD6D03) else Color(0xFF666666),
            )
        }
    }
}
