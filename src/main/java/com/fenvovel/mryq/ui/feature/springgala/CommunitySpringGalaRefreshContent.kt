/*
 * Shows the spring gala community screen as a two-column lazy grid: two full-width header
 * sections, then either a skeleton placeholder or the program cards, then a paging footer. Card
 * taps go to onNavigate, and follow taps go to viewModel.toggleFollow with the given context.
 * Loading, paging and deadline values all come from the caller, and the grid's scroll position
 * lives in the caller-owned gridState.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.api.content.ProgramItem

/**
 * Declared on BoxScope, so it can only be called from inside a Box content lambda.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
internal fun BoxScope.CommunitySpringGalaRefreshContent(
    gridState: LazyGridState,
    myProgram: ProgramItem?,
    onNavigate: (String) -> Unit,
    programs: List<ProgramItem>,
    isRefreshing: Boolean,
    viewModel: CommunitySpringGalaViewModel,
    context: Context,
    isLoadingMore: Boolean,
    hasMore: Boolean,
    daysUntilDeadline: Int,
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        state = gridState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Spanning maxLineSpan makes each header fill both columns, so the first program card
        // always starts a fresh row.
        item(span = { GridItemSpan(maxLineSpan) }) {
            MyProgramSection(
                daysUntilDeadline = daysUntilDeadline,
                myProgram = myProgram,
                onNavigate = onNavigate,
            )
        }

        item(span = { GridItemSpan(maxLineSpan) }) { HighestReachSection() }

        // The skeleton shows only when the list is empty and no refresh is running. With an empty
        // list during a refresh, only the two headers are shown: no cards, no skeleton and no
        // footer.
        if (programs.isEmpty() && !isRefreshing) {
            item(span = { GridItemSpan(maxLineSpan) }) { SpringGalaSkeleton() }
        } else {
            // Cards are keyed by item.id, so ids must be unique within programs, because Compose
            // lazy layouts reject duplicate keys.
            itemsIndexed(
                items = programs,
                key = { _, item -> item.id },
            ) { index, item ->
                // Only the outer edge of each column gets horizontal padding.
                val columnIndex = index % 2

                // Because the cards start on a fresh row, index parity matches the column. Index 4
                // pads only its start edge, and index 5 pads only its end edge.
                Box(
                    modifier = Modifier.padding(
                        start = if (columnIndex == 0) 16.dp else 0.dp,
                        end = if (columnIndex == 1) 16.dp else 0.dp,
                    ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    GalaProgramGridCard(
                        program = item,
                        onClick = onNavigate,
                        onFollowToggle = { viewModel.toggleFollow(item, context) },
                    )
                }
            }
        }

        // The footer is hidden during a refresh and when the list is empty.
        if (!isRefreshing && programs.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                CommunitySpringGalaFooter(
                    isLoadingMore = isLoadingMore,
                    hasMore = hasMore,
                )
            }
        }
    }
}
