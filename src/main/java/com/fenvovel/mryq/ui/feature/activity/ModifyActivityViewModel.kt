/*
 * Holds the Compose state for editing one activity: it loads the activity's detail by id and sends
 * an update request for it. Both jobs run in viewModelScope. They report progress through
 * isLoading and isUpdating, which the UI can read but only this class can write. A loaded detail
 * is exposed as activityDetail, while the update outcome goes back only through the caller's
 * onResult callback.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.activity.CreateActivityRequest
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.errorMessage
import kotlinx.coroutines.launch

class ModifyActivityViewModel : ViewModel() {
    private val repository = ActivityRemoteRepository()

    var isLoading by mutableStateOf(false)
        private set

    var activityDetail by mutableStateOf<ActivityItem?>(null)
        private set

    var isUpdating by mutableStateOf(false)
        private set

    fun fetchActivityDetail(id: String) {
        viewModelScope.launch {
            isLoading = true
            try {
                val response = repository.getActivityDetail(id)
                if (response is NetworkResult.Success) {
                    // Only a Success result is stored, so an error result leaves activityDetail at
                    // its previous value, which is null before the first successful load.
                    activityDetail = response.data
                }
            } catch (e: Exception) {
                Log.e("ModifyActivityViewModel", "Error fetching activity detail", e)
            } finally {
                isLoading = false
            }
        }
    }

    fun updateActivity(
        id: String,
        request: CreateActivityRequest,
        onResult: (Boolean, String) -> Unit
    ) {
        // A call made while an update is running is dropped, and its onResult is never invoked.
        if (isUpdating) return
        viewModelScope.launch {
            isUpdating = true
            try {
                when (val response = repository.updateActivity(id, request)) {
                    is NetworkResult.Success -> {
                        onResult(true, "活动修改成功")
                    }
                    is NetworkResult.Error -> {
                        onResult(false, response.errorMessage())
                    }
                }
            } catch (e: Exception) {
                Log.e("ModifyActivityViewModel", "Error updating activity", e)
                // Exceptions also end in onResult(false, …), with a generic network-error text
                // when the exception carries no message.
                onResult(false, e.message ?: "网络错误")
            } finally {
                // Reset in finally so the re-entry guard reopens after success, error or exception
                // alike.
                isUpdating = false
            }
        }
    }
}
