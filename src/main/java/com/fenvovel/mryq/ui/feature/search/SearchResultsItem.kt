/*
 * Renders one search result grid cell as a SquareRecommendationCard, passing on the navigation
 * callback and the keyword to display.
 */
package com.fenvovel.mryq.ui.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import com.fenvovel.mryq.model.SquareFeedItem
import com.fenvovel.mryq.ui.components.SquareRecommendationCard

public class SearchResultsItem(
  public val items: List<Any>,
  public val onNavigate: (Any) -> Any,
  public val displayKeyword: String,
) {
  @androidx.compose.runtime.Composable
  public operator fun invoke(
    scope: LazyGridItemScope,
    index: Int,
  ) {
    // The cast throws ClassCastException when the element at index is not a SquareFeedItem.
    val item = items[index] as SquareFeedItem
    SquareRecommendationCard(item = item, onNavigate = onNavigate,
        displayKeyword = displayKeyword)
  }
}
