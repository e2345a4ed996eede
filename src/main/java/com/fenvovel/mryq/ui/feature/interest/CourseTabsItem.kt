/*
 * Renders the tab bar as a lazy-list item bound to a tab index held in caller-owned state.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * tab 切换
 */
internal class CourseTabsItem(
    private val selectedTab: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading value recomposes this item on tab change.
        val tab = selectedTab.value
        CourseTabsSection(selectedTab = tab, onTabSelected = { selectedTab.value = it })
    }
}
