/*
 * Loads the user's owned clubs when the ViewModel is created and again on each loadMyClubs call,
 * keeping at most the first owned club and attaching its first announcement. Results go into three
 * private MutableStateFlows that are exposed read-only as clubs, isLoading and errorMessage. Each
 * load runs on the IO dispatcher in viewModelScope. It sets loading and clears the previous error
 * before the request, and resets loading in finally whatever the outcome. A failed announcement
 * request is only logged, and the club is kept without it.
 */
package com.fenvovel.mryq.ui.feature.profile.model

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.club.ClubItem
import com.fenvovel.mryq.data.repository.ClubRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 我的俱乐部页面 ViewModel
 * 
 * 功能：
 * 1. 获取我的俱乐部列表（只展示我创建的第一个俱乐部）
 * 2. 管理加载状态和错误状态
 */
class MyFunClubViewModel : ViewModel() {
    
    /**
     * Created inline, so each ViewModel instance has its own repository.
     */
    private val repository = ClubRemoteRepository()
    
    /**
     * 俱乐部列表（自己创建的）
     */
    private val _clubs = MutableStateFlow<List<ClubItem>>(emptyList())
    val clubs: StateFlow<List<ClubItem>> = _clubs.asStateFlow()
    
    /**
     * 加载状态
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    /**
     * 错误信息
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    
    /**
     * Placed after the field initializers, so the state flows already exist when the first load
     * starts.
     */
    init {
        // 初始化时加载我的俱乐部列表
        loadMyClubs()
    }
    
    /**
     * 加载我的俱乐部列表
     */
    fun loadMyClubs() {
        // Calls are not deduplicated, and each call launches its own coroutine, so overlapping
        // loads can run in parallel.
        viewModelScope.launch(Dispatchers.IO) {
            _isLoading.value = true
            // Clearing the old error first means a successful reload leaves errorMessage null.
            _errorMessage.value = null
            
            try {
                when (val result = repository.getMyClubs()) {
                    is NetworkResult.Success -> {
                        // 只取我创建的俱乐部 - 最多展示一个俱乐部
                        val allClubs = (result.data.owned).take(1)

                        // 给每个俱乐部补充一条俱乐部公告（若存在，只取第一条）
                        val clubItems = allClubs.map { clubItem ->
                            var itemWithAnnouncement = clubItem
                            // Each club has its own try block, so a failed announcement request
                            // does not fail the whole list. On an error result or an exception,
                            // the unmodified club is returned.
                            try {
                                when (val annResult = repository.getClubAnnouncements(clubId = clubItem.id)) {
                                    is NetworkResult.Success -> {
                                        // An empty announcement list yields null, so the copy sets
                                        // announcement to null.
                                        val firstAnnouncement = annResult.data.firstOrNull()
                                        itemWithAnnouncement = clubItem.copy(announcement = firstAnnouncement)
                                    }

                                    is NetworkResult.Error -> {
                                        Log.e(
                                            "MyFunClubViewModel",
                                            "获取俱乐部公告异常",
                                            annResult.exception
                                        )
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e(
                                    "MyFunClubViewModel",
                                    "获取俱乐部公告异常",
                                    e
                                )
                            }
                            itemWithAnnouncement
                        }

                        // This is assigned only on success, so a failed reload keeps the
                        // previously shown club.
                        _clubs.value = clubItems
                        Log.d("MyFunClubViewModel", "获取我的俱乐部列表成功，共 ${_clubs.value.size} 个俱乐部")
                    }
                    is NetworkResult.Error -> {
                        // Falls back to a fixed message when the exception carries none.
                        val errorMsg = result.exception.message ?: "网络错误，请稍后重试"
                        _errorMessage.value = errorMsg
                        Log.e("MyFunClubViewModel", "获取我的俱乐部列表异常", result.exception)
                    }
                }
            } catch (e: Exception) {
                val errorMsg = e.message ?: "网络错误，请稍后重试"
                _errorMessage.value = errorMsg
                Log.e("MyFunClubViewModel", "获取我的俱乐部列表异常", e)
            } finally {
                // Runs after success, an error result and a thrown exception alike.
                _isLoading.value = false
            }
        }
    }
}
