/*
 * Renders the grid cell for one index by looking up its program item and showing a card that
 * passes that item to onNavigate on click.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenvovel.mryq.api.content.ProgramItem

/** Grid cell content for spring-gala program items. */
class CommunitySpringGalaItemContent(
    private val items: List<ProgramItem>,
    private val onNavigate: (ProgramItem) -> Unit,
    private val viewModel: CommunitySpringGalaViewModel,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Keyed on view model, item and context, so recomposition reuses the same action until one
        // of them changes.
        val action = remember(viewModel, item, context) {
            ProgramGridCardAction(viewModel, item, context)
        }
        GalaProgramGridCard(item, { onNavigate(item) }, action)
    }
}
