/*
 * Builds one pager page of the image preview: it shows the image at that page index in a zoomable
 * view and wires three callbacks to the shared preview state. A tap closes the preview through
 * state, a long press raises the action sheet flag, and zoom changes update the flag that tracks
 * whether the current page is zoomed.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class FeedImagePreviewPage(
    private val images: List<String>,
    private val state: FeedImagePreviewState,
    private val showActionSheetState: MutableState<Boolean>,
    private val pagerState: PagerState,
    private val isCurrentPageZoomedState: MutableState<Boolean>
) {
    @Composable
    operator fun PagerScope.invoke(page: Int) {
        // page must be a valid index into images, otherwise this lookup throws.
        val imageUrl = images[page]
        // remember keyed on state keeps the same lambda across recompositions and builds a new one
        // only when state changes, so the image is not handed a new callback on every pass.
        val onDismiss = remember(state) {
            {
                state.dismiss()
            }
        }
        val onLongPress = remember(showActionSheetState) {
            {
                setShowActionSheet(showActionSheetState, value = true)
            }
        }
        // Only the page currently shown reports its zoom state to the overlay.
        val onZoomChanged = remember(page, pagerState, isCurrentPageZoomedState) {
            { isZoomed: Boolean ->
                if (page == pagerState.currentPage) {
                    setIsCurrentPageZoomed(isCurrentPageZoomedState, isZoomed)
                }
            }
        }

        // The image is passed by position and the callbacks by name.
        FeedZoomablePreviewImage(
            imageUrl,
            onClose = onDismiss,
            onLongPress = onLongPress,
            onZoomChanged = onZoomChanged
        )
    }
}
