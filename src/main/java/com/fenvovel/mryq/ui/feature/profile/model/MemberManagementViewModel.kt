/*
 * Loads a club's members page by page and removes members, exposing every piece of UI state as a
 * read-only StateFlow backed by a private MutableStateFlow. loadMembers resets paging, fetches the
 * club detail to learn the owner id, then replaces the list with the first page. loadMore appends
 * later pages only after loadMembers has set a club id, and drops a page if loadMembers ran again
 * while it was in flight. removeMember rejects bad, self or owner targets locally, then calls the
 * repository and filters the member out of the list on success, reporting back through a callback
 * on the main thread.
 */
package com.fenvovel.mryq.ui.feature.profile.model

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.club.ClubMemberItem
import com.fenvovel.mryq.data.repository.ClubRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.feature.club.isClubMemberOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 成员管理ViewModel
 * 
 * 管理俱乐部成员的业务逻辑，包括：
 * - 加载成员列表
 * - 移除成员
 * 
 * 使用ClubRemoteRepository处理网络请求
 * 使用Coroutines进行异步操作
 * 使用StateFlow管理状态
 */
class MemberManagementViewModel : ViewModel() {
    
    /**
     * Each ViewModel instance builds its own repository, and every network call below goes through
     * it.
     */
    private val repository = ClubRemoteRepository()
    
    /**
     * 成员列表状态
     */
    private val _members = MutableStateFlow<List<ClubMemberItem>>(emptyList())
    /**
     * Three paths write this list: the first page replaces it, loadMore appends to it, and a
     * successful removal filters it.
     */
    val members: StateFlow<List<ClubMemberItem>> = _members.asStateFlow()
    
    /**
     * 群主用户ID
     */
    private val _clubOwnerId = MutableStateFlow("")
    /**
     * Holds an empty string when the club detail request fails or the server sends no owner_id;
     * removeMember passes this value to the owner check.
     */
    val clubOwnerId: StateFlow<String> = _clubOwnerId.asStateFlow()
    
    /**
     * 加载状态
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    /**
     * 加载更多状态
     */
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()
    
    /**
     * 是否有更多数据
     */
    private val _hasMore = MutableStateFlow(true)
    /**
     * Starts true, and loadMembers sets it back to true, so that a false left over from an earlier
     * club cannot block loadMore.
     */
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    
    /**
     * 错误信息
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    
    // 分页参数
    private var currentPage = 1
    /**
     * Items per request, so page 1 covers members 1 to 10 and page 2 covers members 11 to 20.
     */
    private val pageSize = 10
    /**
     * While this is empty, loadMembers has never run, and loadMore returns at once.
     */
    private var currentClubId = ""
    /**
     * Each loadMembers call bumps this counter, and loadMore compares it with its own copy to spot
     * a reload. It is volatile because IO threads read it.
     */
    @Volatile
    private var loadGeneration = 0
    
    /**
     * 加载俱乐部成员列表
     * 
     * @param clubId 俱乐部ID
     */
    fun loadMembers(clubId: String) {
        currentClubId = clubId
        // The page is reset before the coroutine starts, so a later loadMore asks for page 2 of
        // the new club.
        currentPage = 1
        loadGeneration++
        viewModelScope.launch(Dispatchers.IO) {
            _isLoading.value = true
            _errorMessage.value = null
            _hasMore.value = true
            
            try {
                // 先加载俱乐部详情，获取群主ID
                val detailResult = repository.getClubDetail(clubId)
                // A failed detail request does not stop the member request; it only leaves the
                // owner id empty.
                when (detailResult) {
                    is NetworkResult.Success -> {
                        _clubOwnerId.value = detailResult.data.club.owner_id ?: ""
                    }
                    is NetworkResult.Error -> {
                        _clubOwnerId.value = ""
                    }
                }
                
                // 调用仓库方法获取俱乐部成员列表
                val result = repository.getClubMembers(
                    clubId = clubId,
                    limit = pageSize,
                    page = currentPage
                )
                
                when (result) {
                    is NetworkResult.Success -> {
                        // With total 25 and a first page of 10, 10 < 25, so hasMore becomes true.
                        val membersResponse = result.data
                        _members.value = membersResponse.list
                        
                        // 检查是否有更多数据
                        _hasMore.value = _members.value.size < membersResponse.total
                        
                        Log.d("MemberManagementViewModel", "获取俱乐部成员列表成功，共 ${_members.value.size} 个成员")
                    }
                    is NetworkResult.Error -> {
                        // On error the list is left as it was, and the message is published for
                        // the UI.
                        _errorMessage.value = result.exception.message ?: "网络错误，请稍后重试"
                        Log.e("MemberManagementViewModel", "获取俱乐部成员列表异常", result.exception)
                    }
                }
            } catch (e: Exception) {
                // This catches exceptions that the repository throws rather than returns as
                // NetworkResult.Error.
                _errorMessage.value = e.message ?: "网络错误，请稍后重试"
                Log.e("MemberManagementViewModel", "获取俱乐部成员列表异常", e)
            } finally {
                // The finally block clears the flag on success, on error and on a thrown exception
                // alike.
                _isLoading.value = false
            }
        }
    }
    
    /**
     * 加载更多俱乐部成员列表
     */
    fun loadMore() {
        // Returns early while another page is loading, once the last response showed no more data,
        // or before any club has been loaded.
        if (_isLoadingMore.value || !_hasMore.value || currentClubId.isEmpty()) {
            return
        }
        
        // The counter is captured before launching, so a loadMembers call made in the meantime can
        // be detected when the page arrives.
        val generation = loadGeneration
        viewModelScope.launch(Dispatchers.IO) {
            _isLoadingMore.value = true
            
            try {
                // currentPage moves forward only after a non-empty success, so a failed request
                // asks for the same page again on the next call.
                val nextPage = currentPage + 1
                
                // 调用仓库方法获取俱乐部成员列表
                val result = repository.getClubMembers(
                    clubId = currentClubId,
                    limit = pageSize,
                    page = nextPage
                )
                
                when (result) {
                    is NetworkResult.Success -> {
                        // A page requested before the list was reloaded is dropped.
                        if (generation != loadGeneration) return@launch
                        val membersResponse = result.data
                        val newMembers = membersResponse.list
                        
                        if (newMembers.isNotEmpty()) {
                            // 合并数据
                            _members.update { it + newMembers }
                            // With total 25: after page 2 the list holds 20, and 20 < 25 keeps
                            // hasMore true; after page 3 it holds 25, so hasMore becomes false.
                            currentPage = nextPage
                            
                            // 检查是否有更多数据
                            _hasMore.value = _members.value.size < membersResponse.total
                            
                            Log.d("MemberManagementViewModel", "加载更多成员成功，共 ${_members.value.size} 个成员")
                        } else {
                            // 没有更多数据了
                            _hasMore.value = false
                        }
                    }
                    is NetworkResult.Error -> {
                        // hasMore is left unchanged here, so a later loadMore call can retry the
                        // same page.
                        _errorMessage.value = result.exception.message ?: "网络错误，请稍后重试"
                        Log.e("MemberManagementViewModel", "加载更多成员异常", result.exception)
                    }
                }
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "网络错误，请稍后重试"
                Log.e("MemberManagementViewModel", "加载更多成员异常", e)
            } finally {
                // This lets the next loadMore call pass the guard at the top.
                _isLoadingMore.value = false
            }
        }
    }

    /**
     * 移除成员
     * 
     * @param clubId 俱乐部ID
     * @param userId 要移除的用户ID
     * @param currentUserId 当前用户ID
     * @param onResult 结果回调（是否成功, 提示信息）
     */
    fun removeMember(
        clubId: String,
        userId: String,
        currentUserId: String,
        onResult: (Boolean, String) -> Unit
    ) {
        // Every early rejection reports through onResult on Main and returns without any network
        // call.
        if (clubId.isBlank() || userId.isBlank()) {
            viewModelScope.launch {
                withContext(Dispatchers.Main) {
                    onResult(false, "参数无效")
                }
            }
            return
        }
        
        // The self-check applies only when the caller knows the current user's id.
        if (currentUserId.isNotBlank() && userId == currentUserId) {
            viewModelScope.launch {
                withContext(Dispatchers.Main) {
                    onResult(false, "不能移除自己")
                }
            }
            return
        }

        // The owner check only sees members already loaded into the list; a userId that is not in
        // the loaded pages goes straight to the server.
        val target = _members.value.firstOrNull { it.user_id == userId }
        if (target != null && isClubMemberOwner(target.user_id, target.role, _clubOwnerId.value)) {
            viewModelScope.launch {
                withContext(Dispatchers.Main) {
                    onResult(false, "不能移除群主")
                }
            }
            return
        }
        
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // 调用仓库方法移除成员
                val result = repository.removeClubMember(clubId, userId)
                
                when (result) {
                    is NetworkResult.Success -> {
                        // 从列表中移除成员
                        _members.update { members -> members.filter { it.user_id != userId } }

                        
                        Log.d("MemberManagementViewModel", "移除俱乐部成员成功")
                        
                        // The coroutine runs on IO, so it switches to Main before invoking the UI
                        // callback.
                        withContext(Dispatchers.Main) {
                            onResult(true, "移除成功")
                        }
                    }
                    is NetworkResult.Error -> {
                        Log.e("MemberManagementViewModel", "移除俱乐部成员异常", result.exception)
                        
                        withContext(Dispatchers.Main) {
                            onResult(false, result.exception.message ?: "网络错误，请稍后重试")
                        }
                    }
                }
            } catch (e: Exception) {
                // A thrown exception is reported like an error result, with the same fallback
                // message when it has none.
                Log.e("MemberManagementViewModel", "移除俱乐部成员异常", e)
                
                withContext(Dispatchers.Main) {
                    onResult(false, e.message ?: "网络错误，请稍后重试")
                }
            }
        }
    }
}
