/*
 * Wraps removing one image Uri from an observable Compose list as a reusable no-argument callback.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList

private class RemoveImageAction(
    private val imageUris: SnapshotStateList<Uri>,
    private val uri: Uri
) : () -> Unit {
    override fun invoke() {
        imageUris.remove(uri)
    }
}
