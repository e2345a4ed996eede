package com.fenvovel.mryq.ui.feature.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.data.repository.SquareRemoteRepository
import com.fenvovel.mryq.model.SquareFeedItem
import com.fenvovel.mryq.model.toFeedItems
import com.fenvovel.mryq.network.NetworkResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 搜索结果：关键词和标签页组成广场内容流的 feedType（见 buildSearchFeedType），结果铺成卡片列表。
 */
class SearchViewModel : ViewModel() {
    private val repository = SquareRemoteRepository()
    private var searchJob: Job? = null

    var feedItems by mutableStateOf<List<SquareFeedItem>>(emptyList()); private set
    var isLoading by mutableStateOf(false); private set
    var errorMessage by mutableStateOf<String?>(null); private set

    /**
     * A blank keyword clears the results without a request. A new search cancels the one in
     * flight, so results of an older keyword or tab never replace newer ones. A failed request
     * empties the list and keeps the message.
     */
    fun search(keyword: String, tabIndex: Int) {
        val feedType = buildSearchFeedType(keyword, tabIndex)
        searchJob?.cancel()
        if (feedType == null) {
            feedItems = emptyList()
            isLoading = false
            errorMessage = null
            return
        }
        searchJob = viewModelScope.launch {
            isLoading = true
            errorMessage = null
            when (val result = repository.getSquareContent(page = 1, limit = 20, feedType = feedType)) {
                is NetworkResult.Success -> feedItems = result.data?.toFeedItems().orEmpty()
                is NetworkResult.Error -> {
                    feedItems = emptyList()
                    errorMessage = result.exception.message ?: "搜索失败"
                }
            }
            isLoading = false
        }
    }
}
