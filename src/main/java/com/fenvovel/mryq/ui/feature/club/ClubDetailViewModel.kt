/*
 * Keeps club detail state as Compose snapshot state, so screens reading these properties recompose
 * when a request finishes. load fetches the detail, the announcements and the joined flag in
 * sequence. loadByName turns a name into an id, then calls load. joinOrLeave changes membership on
 * the server and mirrors the result locally. Setters are private, so only these methods change the
 * state.
 */
package com.fenvovel.mryq.ui.feature.club

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.club.ClubAnnouncement
import com.fenvovel.mryq.api.club.ClubDetail
import com.fenvovel.mryq.data.repository.ClubRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import kotlinx.coroutines.launch

/**
 * 俱乐部详情 ViewModel：详情、公告，以及加入/退出。
 */
class ClubDetailViewModel : ViewModel() {
    private val repository = ClubRemoteRepository()

    var club by mutableStateOf<ClubDetail?>(null)
        private set
    var announcements by mutableStateOf<List<ClubAnnouncement>>(emptyList())
        private set
    // 详情接口不带加入状态，取自俱乐部列表的 is_join
    var isJoined by mutableStateOf(false)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * The three requests run in order, and isLoading stays true until all are done. On a detail
     * error the previous club value is kept, and announcements and isJoined change only when their
     * own request succeeds.
     */
    fun load(clubId: String) {
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            when (val result = repository.getClubDetail(clubId)) {
                is NetworkResult.Success -> club = result.data.club
                is NetworkResult.Error -> errorMessage = result.exception.message ?: "网络错误，请稍后重试"
            }
            // 公告失败只是不显示，不影响详情
            (repository.getClubAnnouncements(clubId) as? NetworkResult.Success)?.let { announcements = it.data }
            (repository.getClubs(limit = 100) as? NetworkResult.Success)?.let { list ->
                isJoined = list.data.list.any { it.id == clubId && it.is_join }
            }
            isLoading = false
        }
    }

    /** 按名称查找俱乐部（fun_club_detail 只带名称），找到后按 id 加载。 */
    fun loadByName(name: String) {
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            when (val result = repository.getClubs(keyword = name)) {
                is NetworkResult.Success -> {
                    // An exact name match wins, else the first search result; for example, the
                    // keyword 跑步 returning 跑步俱乐部 then 跑步 picks 跑步.
                    val item = result.data.list.firstOrNull { it.name == name } ?: result.data.list.firstOrNull()
                    if (item != null) {
                        isLoading = false
                        // load starts its own coroutine that sets isLoading back to true, and
                        // return@launch skips the reset and error message below.
                        load(item.id)
                        return@launch
                    }
                    errorMessage = "俱乐部不存在"
                }
                is NetworkResult.Error -> errorMessage = result.exception.message ?: "网络错误，请稍后重试"
            }
            isLoading = false
        }
    }

    fun joinOrLeave(clubId: String, onResult: (Boolean, String?) -> Unit) {
        // The direction is fixed from isJoined at tap time, before the request starts.
        val joining = !isJoined
        viewModelScope.launch {
            val result = if (joining) repository.joinClub(clubId) else repository.leaveClub(clubId)
            when (result) {
                is NetworkResult.Success -> {
                    isJoined = joining
                    // member_count moves by one in the same direction and never drops below zero,
                    // so leaving at 0 stays at 0.
                    club = club?.let { it.copy(member_count = maxOf(0, it.member_count + if (joining) 1 else -1)) }
                    onResult(true, if (joining) "加入俱乐部成功" else "退出俱乐部成功")
                }
                is NetworkResult.Error -> onResult(false, result.exception.message)
            }
        }
    }
}
