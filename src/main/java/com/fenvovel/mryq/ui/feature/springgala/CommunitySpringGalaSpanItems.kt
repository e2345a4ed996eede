/*
 * Adapts a per-item span function into an index-based span lookup for a lazy grid, passing the
 * span scope through unchanged.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Span provider for a flat list of [com.fenvovel.mryq.api.content.ProgramItem]s. */
class CommunitySpringGalaSpanItems<T>(
    private val span: (LazyGridItemSpanScope, T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws, as plain list access does.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
