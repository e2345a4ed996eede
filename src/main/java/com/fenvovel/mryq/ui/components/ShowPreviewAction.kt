/*
 * Holds a URL list and a start index and, when invoked as a no-argument callback, opens the
 * preview state with them.
 */
package com.fenvovel.mryq.ui.components

private class ShowPreviewAction(
    private val state: FeedImagePreviewState,
    private val validUrls: List<String>,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        state.show(validUrls, index)
    }
}
