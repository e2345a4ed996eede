/*
 * Captures the poster for group sharing, keeps the captured bitmap as pending, and then opens the
 * group picker. runPosterCapture receives the context, graphics layer, loading flag and poster
 * data, and it hands each bitmap it produces to the block below.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer

import com.fenvovel.mryq.share.ShareCoordinator

internal class ActivityGroupShareCapture(
    private val `$pendingGroupShareBitmap`: MutableState<Bitmap?>,
    private val `$showGroupPicker`: MutableState<Boolean>,
    private val `$context`: Context,
    private val `$graphicsLayer`: GraphicsLayer,
    private val `$isLoading`: MutableState<Boolean>,
    private val `$posterData`: MutableState<ShareCoordinator.ActivitySharePosterData?>,
) {
    suspend fun invoke() {
        runPosterCapture(
            `$context`,
            `$graphicsLayer`,
            `$isLoading`,
            `$posterData`
        ) { bitmap: Bitmap ->
            // Release the previously captured bitmap before replacing it
            `$pendingGroupShareBitmap`.value?.recycle()
            // A null previous value skips the recycle step above, so the first capture is simply
            // stored.
            `$pendingGroupShareBitmap`.value = bitmap
            // This runs after the bitmap is stored, so when the picker opens, the pending value
            // already holds the new capture.
            `$showGroupPicker`.value = true
        }
    }
}
