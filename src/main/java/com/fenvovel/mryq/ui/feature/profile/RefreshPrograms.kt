package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reloads the first page of the selected tab into [allPrograms], as the programs screen's own
 * refresh does: a refresh already in flight wins, and a failure clears the list and keeps the
 * message for the empty item.
 */
internal fun refreshPrograms(
    coroutineScope: CoroutineScope,
    api: ContentApiService,
    context: Context,
    refreshError: MutableState<String?>,
    isRefreshing: MutableState<Boolean>,
    page: MutableState<Int>,
    limit: Int,
    selectedTab: MutableState<Int>,
    allPrograms: MutableState<List<ProgramItem>>,
    hasMore: MutableState<Boolean>,
) {
    if (isRefreshing.value) return
    coroutineScope.launch {
        isRefreshing.value = true
        page.value = 1
        refreshError.value = null
        when (val result = safeApiCall { fetchSpringGalaPrograms(api, limit, selectedTab) }) {
            is NetworkResult.Success -> {
                allPrograms.value = result.data?.list ?: emptyList()
                hasMore.value = allPrograms.value.size < (result.data?.total ?: 0)
            }
            is NetworkResult.Error -> {
                CustomToast.failure(context, result.exception.message ?: "加载失败")
                refreshError.value = result.exception.message
                allPrograms.value = emptyList()
                hasMore.value = false
            }
        }
        isRefreshing.value = false
    }
}
