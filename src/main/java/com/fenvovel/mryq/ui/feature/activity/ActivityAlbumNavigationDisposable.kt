/*
 * Removes this activity's entry from ActivityAlbumNavigationStore when the Compose effect that
 * returned this result is disposed.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.runtime.DisposableEffectResult

internal class ActivityAlbumNavigationDisposable(
    private val activityId: String,
) : DisposableEffectResult {
    override fun dispose() {
        ActivityAlbumNavigationStore.remove(activityId)
    }
}
