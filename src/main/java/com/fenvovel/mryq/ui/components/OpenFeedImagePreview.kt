package com.fenvovel.mryq.ui.components

/**
 * Opens the full-screen image preview held by [state] at [index] of [images].
 */
fun openFeedImagePreview(state: FeedImagePreviewState, images: List<String>, index: Int = 0) {
    state.show(images, index)
}
