/*
 * When the enclosing DisposableEffect leaves composition, hands the grid's first visible item
 * index and its scroll offset in pixels to the view model's save method.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.DisposableEffectResult
import com.fenvovel.mryq.ui.feature.home.HomeViewModel

// ====================== 滚动位置保存（DisposableEffect） ======================

/**
 * ActivityScreen: DisposableEffect 的滚动位置保存实现。
 *
 * 离开组合时保存广场网格的滚动位置。
 */
class SquareGridScrollSaver(
    private val viewModel: HomeViewModel,
    private val gridState: LazyGridState,
) : DisposableEffectResult {
    /**
     * The grid state is read at disposal, so the saved position is the last one shown, not the one
     * from when the effect started.
     */
    override fun dispose() {
        viewModel.saveSquareGridScrollPosition(
            gridState.firstVisibleItemIndex,
            gridState.firstVisibleItemScrollOffset,
        )
    }
}
