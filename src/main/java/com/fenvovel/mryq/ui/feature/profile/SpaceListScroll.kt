package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun resetListScroll(listState: LazyListState) {
    // Scroll failures are ignored; the list simply stays where it is.
    try {
        // Jumps to the first item at zero offset, without animation.
        listState.scrollToItem(0, 0)
    } catch (_: Exception) {
        return
    }
}
