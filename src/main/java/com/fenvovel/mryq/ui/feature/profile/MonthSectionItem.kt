/*
 * Draws one month of wallet history as a lazy list item: a clickable header showing the month's
 * expense, then that month's transactions when the month is expanded. Expansion is kept in the
 * shared map keyed by yearMonth, so it outlives recomposition of the item.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MonthSectionItem(
    private val items: List<WalletMonthSection>,
    private val expandedMap: SnapshotStateMap<String, Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val section = items[index]
        // A month is expanded unless it has been explicitly collapsed.
        val expanded = expandedMap[section.yearMonth] != false
        WalletMonthHeader(
            month = section.month,
            amount = section.expense,
            expanded = expanded,
            onClick = remember(section, expanded) { ToggleMonthExpanded(expandedMap, section, expanded) }
        )
        // Every row except the last passes true as its second argument. For example, with three
        // records, rows 0 and 1 pass true and row 2 passes false.
        if (expanded) section.items.forEachIndexed { itemIndex, record ->
            WalletTransactionRow(record, itemIndex != section.items.lastIndex)
        }
        Spacer(Modifier.height(10.dp))
    }
}
