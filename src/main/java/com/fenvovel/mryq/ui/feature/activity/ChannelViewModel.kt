/*
 * Keeps the user's channels and the channel pool as Compose state, and loads both from
 * ChannelRemoteRepository when the view model is created. Add and remove requests go to the
 * repository first. Only on success are both lists reloaded before the caller's callback reports
 * success; a failure passes a message and leaves the lists unchanged. The user's list is reordered
 * so the hot-recommend and community-gala entries come first, with local placeholders when the
 * server leaves them out. Pool entries are checked against that list so only channels the user has
 * not joined are offered.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.data.repository.ChannelRemoteRepository
import com.fenvovel.mryq.model.ChannelItem
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.businessCode
import com.fenvovel.mryq.network.errorMessage
import kotlinx.coroutines.launch

class ChannelViewModel : ViewModel() {
    private val repository = ChannelRemoteRepository()
    var myChannels by mutableStateOf<List<ChannelItem>>(emptyList())
        private set
    var poolChannels by mutableStateOf<List<ChannelItem>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Both refreshes run in sequence in one coroutine, so isLoading stays true until the pool has
     * loaded too.
     */
    init {
        viewModelScope.launch {
            isLoading = true
            refreshMyChannels()
            refreshChannelPool()
            isLoading = false
        }
    }

    fun loadMyChannels() {
        // Returns at once while a load is flagged as running, so a repeated call does not start a
        // second refresh; loadChannelPool has no such check.
        if (isLoading) return
        viewModelScope.launch {
            isLoading = true
            refreshMyChannels()
            isLoading = false
        }
    }

    fun loadChannelPool() {
        viewModelScope.launch {
            refreshChannelPool()
        }
    }

    /**
     * On error the callback gets false with the error text and nothing is reloaded. On success
     * both lists are reloaded before onResult(true, null), so the new state is in place when the
     * callback runs.
     */
    fun addChannel(channelId: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            when (val result = repository.addChannelToList(channelId)) {
                is NetworkResult.Success -> Unit
                is NetworkResult.Error -> {
                    onResult(false, result.errorMessage())
                    return@launch
                }
            }
            refreshMyChannels()
            refreshChannelPool()
            onResult(true, null)
        }
    }

    fun removeChannel(channel: ChannelItem, onResult: (Boolean, String?) -> Unit) {
        // Both local checks reject without any network call. The size check counts the normalized
        // list, placeholder entries included.
        if (channel.is_forced) {
            onResult(false, "系统频道不可删除")
            return
        }
        if (myChannels.size <= 1) {
            onResult(false, "至少保留一个频道")
            return
        }
        viewModelScope.launch {
            when (val result = repository.removeChannel(channel.id)) {
                is NetworkResult.Success -> Unit
                is NetworkResult.Error -> {
                    onResult(
                        false,
                        when (result.businessCode()) {
                            403001 -> result.errorMessage().ifBlank { "无权操作该频道" }
                            else -> result.errorMessage().ifBlank { "移除频道失败" }
                        },
                    )
                    return@launch
                }
            }
            refreshMyChannels()
            refreshChannelPool()
            onResult(true, null)
        }
    }

    /**
     * Computed again on each call from the current state, so it follows both lists after every
     * refresh.
     */
    fun joinableChannels(): List<ChannelItem> = poolChannels.filter { pool ->
        !isInMyChannels(pool)
    }

    private suspend fun refreshMyChannels() {
        // Cleared first so an old error does not outlast a successful reload.
        errorMessage = null
        when (val result = repository.getMyChannels()) {
            is NetworkResult.Success -> {
                myChannels = normalizeDiscoveryChannels(result.data.list.orEmpty())
                if (myChannels.isEmpty()) {
                    errorMessage = "暂无频道"
                }
            }
            is NetworkResult.Error -> {
                Log.e("ChannelViewModel", "加载频道失败", result.exception)
                errorMessage = result.errorMessage()
            }
        }
    }

    private suspend fun refreshChannelPool() {
        when (val result = repository.getChannelPool()) {
            is NetworkResult.Success -> {
                // On error the previous pool is kept and only logged, so no error text reaches the
                // UI.
                poolChannels = result.data.list.orEmpty()
            }
            is NetworkResult.Error -> {
                Log.e("ChannelViewModel", "加载频道池失败", result.exception)
            }
        }
    }

    private fun isInMyChannels(channel: ChannelItem): Boolean {
        return myChannels.any { mine ->
            channelsMatch(mine, channel)
        }
    }

    /**
     * Checks run in this order: equal non-blank ids, equal trimmed non-blank codes, both
     * hot-recommend, both community-gala, then equal display names. For example, an item with a
     * blank id and code " news " matches one whose code is "news".
     */
    private fun channelsMatch(mine: ChannelItem, other: ChannelItem): Boolean {
        if (mine.id.isNotBlank() && other.id.isNotBlank() && mine.id == other.id) return true
        val mineCode = mine.code?.trim().orEmpty()
        val otherCode = other.code?.trim().orEmpty()
        if (mineCode.isNotBlank() && otherCode.isNotBlank() && mineCode == otherCode) return true
        if (mine.isHotRecommend() && other.isHotRecommend()) return true
        if (mine.isCommunityGala() && other.isCommunityGala()) return true
        return mine.displayName() == other.displayName()
    }

    /**
     * Example: a server list [A, gala, B] with no hot item becomes [hot placeholder, gala, A, B].
     */
    private fun normalizeDiscoveryChannels(list: List<ChannelItem>): List<ChannelItem> {
        val hot = list.firstOrNull { it.isHotRecommend() }
            ?: ChannelItem(
                id = "local_hot_recommend",
                name = "热门推荐",
                code = "hot_recommend",
                is_discovery = true,
            )
        val gala = list.firstOrNull { it.isCommunityGala() }
            ?: ChannelItem(
                id = "local_community_gala",
                name = "社区春晚",
                code = "community_gala",
                is_discovery = true,
            )
        // Every special-kind item is removed here, so only the one chosen above is added back.
        val remaining = list.filter { !it.isHotRecommend() && !it.isCommunityGala() }
        val ordered = buildList {
            add(hot)
            add(gala)
            addAll(remaining)
        }
        // Special channels dedupe by kind, the rest by id (or display name when id is blank)
        return ordered.distinctBy {
            when {
                it.isHotRecommend() -> "hot_recommend"
                it.isCommunityGala() -> "community_gala"
                else -> it.id.ifBlank { it.displayName() }
            }
        }
    }
}
