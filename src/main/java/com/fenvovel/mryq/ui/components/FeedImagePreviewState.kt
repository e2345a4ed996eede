/*
 * Holds observable state for a full-screen image preview. show cleans the URL list, clamps the
 * start index, bumps sessionId and then sets visible, while dismiss only hides the preview and
 * keeps the images and index.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class FeedImagePreviewState {
    var visible: Boolean by mutableStateOf(false)
        private set

    var images: List<String> by mutableStateOf(emptyList())
        private set

    var initialIndex: Int by mutableIntStateOf(0)
        private set

    var sessionId: Int by mutableIntStateOf(0)
        private set

    fun show(
        urls: List<String>,
        startIndex: Int = 0,
    ) {
        val normalizedImages = urls.map { it.trim() }.filter { it.isNotBlank() }
        // An empty or all-blank list leaves every field unchanged, so a hidden preview stays
        // hidden.
        if (normalizedImages.isEmpty()) return
        images = normalizedImages
        // Safe because the list is non-empty here; with 3 images, startIndex 7 becomes 2 and -1
        // becomes 0.
        initialIndex = startIndex.coerceIn(0, normalizedImages.lastIndex)
        // Changes on every show, so readers can tell a new opening apart even when the images and
        // index repeat.
        sessionId += 1
        visible = true
    }

    /** Same as [show], with the arguments in the order the feed callers give them. */
    fun open(urls: List<String>, startIndex: Int = 0) = show(urls, startIndex)

    fun dismiss() {
        visible = false
    }
}
