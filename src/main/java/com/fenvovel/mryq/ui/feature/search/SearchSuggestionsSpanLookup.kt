/*
 * Turns a span function on items into one on indexes, so a grid span can be asked for by position.
 */
package com.fenvovel.mryq.ui.feature.search

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

public class SearchSuggestionsSpanLookup(
  public val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
  public val items: List<Any>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  public override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
    // There is no bounds check here, so an index outside items throws.
    val item = items[index]
    return span(scope, item)
  }
}
