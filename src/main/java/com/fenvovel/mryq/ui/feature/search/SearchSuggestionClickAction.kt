/*
 * Holds one suggestion string and passes it to the stored callback when invoked.
 */
package com.fenvovel.mryq.ui.feature.search

internal class SearchSuggestionClickAction constructor(
  private val onSuggestionClick: (String) -> Unit,
  private val item: String,
) : Function0<Unit> {
  override fun invoke() {
    onSuggestionClick(item)
  }
}
