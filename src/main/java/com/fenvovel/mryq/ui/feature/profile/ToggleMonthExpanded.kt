/*
 * Click handler that stores the inverse of the captured expanded flag under the section's
 * yearMonth, and this write to the snapshot map triggers recomposition.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class ToggleMonthExpanded(
  private val expandedMap: SnapshotStateMap<String, Boolean>,
  private val section: WalletMonthSection,
  private val expanded: Boolean
) : () -> Unit {
  override fun invoke() {
    expandedMap[section.yearMonth] = !expanded
  }
}
