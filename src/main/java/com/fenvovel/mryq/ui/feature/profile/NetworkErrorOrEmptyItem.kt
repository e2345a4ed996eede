/*
 * Draws the placeholder row that a program list shows in place of programs. When the stored
 * refresh error is a timeout, it draws a network-error view with a retry action. Otherwise it
 * draws an empty-state message. The class holds the screen's shared Compose state objects and the
 * API and scope only so that it can pass them on to refreshPrograms when the user retries. Because
 * of this, any state that refreshPrograms changes is the same state the list reads.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.EmptyState
import com.fenvovel.mryq.ui.components.NetworkErrorState
import kotlinx.coroutines.CoroutineScope

internal class NetworkErrorOrEmptyItem(
    private val coroutineScope: CoroutineScope,
    private val api: ContentApiService,
    private val context: Context,
    private val refreshError: MutableState<String?>,
    private val isRefreshing: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val limit: Int,
    private val selectedTab: MutableState<Int>,
    private val allPrograms: MutableState<List<ProgramItem>>,
    private val hasMore: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The check looks only at the stored error text. A null error, or any error that is not a
        // timeout, falls through to the empty-state branch.
        if (isTimeoutError(refreshError.value)) {
            // On retry, every constructor argument is forwarded unchanged to refreshPrograms.
            NetworkErrorState(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(300.dp),
                onRetry = {
                    refreshPrograms(
                        coroutineScope = coroutineScope,
                        api = api,
                        context = context,
                        refreshError = refreshError,
                        isRefreshing = isRefreshing,
                        page = page,
                        limit = limit,
                        selectedTab = selectedTab,
                        allPrograms = allPrograms,
                        hasMore = hasMore,
                    )
                },
            )
        } else {
            // Uses the same full width and 300.dp height as the error view, so the row keeps its
            // size when it switches between the two.
            EmptyState(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(300.dp),
                message = "暂无节目",
            )
        }
    }
}
