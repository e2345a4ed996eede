/*
 * Refreshes the shared list of common activity locations from the remote store and writes it into
 * commonLocations when the fetch succeeds.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.network.NetworkResult
import kotlinx.coroutines.CoroutineScope

internal class MapPickerLauncher(
    private val context: Context,
    private val commonLocations: MutableState<List<ActivityCommonLocation>>
) {
    suspend fun CoroutineScope.invoke() {
        val appCtx = context.applicationContext
        // The fetch uses the application context, not the context passed in, and a failed fetch
        // never empties the list already shown.
        when (val result = ActivityCommonLocationsStore.fetchRemote(appCtx)) {
            is NetworkResult.Success -> {
                commonLocations.value = result.data
            }
            is NetworkResult.Error -> {
                // 拉取失败时保持现有列表不变
            }
        }
    }
}
