/*
 * Holds Compose-observable state for a course detail screen and fills it from
 * ActivityRemoteRepository inside viewModelScope coroutines. fetchCourseDetail loads the course
 * and, only when that succeeds, chains fetchRecommendedCourses, so recommendations are never
 * requested for a failed course. Like and collect actions report back through a callback rather
 * than through state, and count a server error saying the course is already in the requested state
 * as a success.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.network.NetworkResult
import kotlinx.coroutines.launch

class CourseDetailViewModel : ViewModel() {
    private val repository = ActivityRemoteRepository()

    /**
     * Null until a detail fetch succeeds; a later failed fetch sets error but leaves the
     * previously loaded course in place.
     */
    var course by mutableStateOf<InterestCourseItem?>(null)
        private set

    var recommendedCourses by mutableStateOf<List<InterestCourseItem>>(emptyList())
        private set

    var isLoading by mutableStateOf(false)
        private set

    /**
     * Kept apart from isLoading so the recommendation strip can show its own progress without
     * holding the main screen in a loading state.
     */
    var isLoadingRecommendations by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    fun fetchCourseDetail(id: String) {
        viewModelScope.launch {
            isLoading = true
            // Cleared at the start so a retry does not keep showing the message from the previous
            // failure while the new request runs.
            error = null
            when (val result = repository.getInterestCourseDetail(id)) {
                is NetworkResult.Success -> {
                    course = result.data
                    val firstChapter = course?.chapters?.firstOrNull()?.video_url
                    android.util.Log.d("CourseDetailViewModel", "Fetched course: ${course?.title}, chapters=${course?.chapters?.size ?: 0}, firstChapterVideo=$firstChapter")
                    // Fetch recommended courses after main course is loaded
                    fetchRecommendedCourses()
                }
                is NetworkResult.Error -> {
                    error = result.exception.message
                }
            }
            // fetchRecommendedCourses only launches a new coroutine and returns, so this runs
            // while recommendations are still loading under their own flag.
            isLoading = false
        }
    }

    fun fetchRecommendedCourses() {
        viewModelScope.launch {
            isLoadingRecommendations = true
            // Asks for at most four courses; a success with null data sets an empty list rather
            // than keeping the old recommendations.
            when (val result = repository.getRecommendedCourses(limit = 4)) {
                is NetworkResult.Success -> {
                    recommendedCourses = result.data?.list ?: emptyList()
                }
                is NetworkResult.Error -> {
                    // Log error but don't show to user
                    android.util.Log.e("CourseDetailViewModel", "Failed to fetch recommended courses: ${result.exception.message}")
                }
            }
            // On error the earlier recommendations stay visible, since recommendedCourses is only
            // replaced on success.
            isLoadingRecommendations = false
        }
    }

    /**
     * onResult runs on the main thread through viewModelScope; the success flag is true for a
     * confirmed like or unlike, and also when the error text matches the requested state, e.g.
     * action "like" with an error containing 已点赞 gives onResult(true, serverMessage).
     */
    fun likeContent(action: String, contentId: String, onResult: (success: Boolean, message: String) -> Unit) {
        viewModelScope.launch {
            try {
                when (val result = repository.likeContent(action, "course", contentId)) {
                    is NetworkResult.Success -> {
                        onResult(true, if (action == "like") "点赞成功" else "取消点赞成功")
                    }
                    is NetworkResult.Error -> {
                        val message = result.exception.message ?: "网络错误，请稍后重试"
                        // Spaces are stripped so that phrases split by spaces in the server text
                        // still match the checks below.
                        val cleanedMessage = message.replace(" ", "")
                        val isAlreadyLiked = (action == "like" && (cleanedMessage.contains("已点赞") || cleanedMessage.contains("已经点赞")))
                                || (action == "unlike" && (cleanedMessage.contains("未点赞") || cleanedMessage.contains("没有点赞") || cleanedMessage.contains("还没点赞")))
                        onResult(isAlreadyLiked, message)
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown by the repository go through the same already-in-state check
                // as returned errors, with the same fallback message.
                val message = e.message ?: "网络错误，请稍后重试"
                val cleanedMessage = message.replace(" ", "")
                val isAlreadyLiked = (action == "like" && (cleanedMessage.contains("已点赞") || cleanedMessage.contains("已经点赞")))
                        || (action == "unlike" && (cleanedMessage.contains("未点赞") || cleanedMessage.contains("没有点赞") || cleanedMessage.contains("还没点赞")))
                onResult(isAlreadyLiked, message)
            }
        }
    }

    /**
     * Works like likeContent for favourites; for "uncollect", an error containing 已取消收藏 also
     * counts as success.
     */
    fun collectContent(action: String, contentId: String, onResult: (success: Boolean, message: String) -> Unit) {
        viewModelScope.launch {
            try {
                when (val result = repository.collectContent(action, "course", contentId)) {
                    is NetworkResult.Success -> {
                        onResult(true, if (action == "collect") "收藏成功" else "取消收藏成功")
                    }
                    is NetworkResult.Error -> {
                        val message = result.exception.message ?: "网络错误，请稍后重试"
                        val cleanedMessage = message.replace(" ", "")
                        val isAlreadyCollected = (action == "collect" && (cleanedMessage.contains("已收藏") || cleanedMessage.contains("已经收藏")))
                                || (action == "uncollect" && (cleanedMessage.contains("未收藏") || cleanedMessage.contains("没有收藏") || cleanedMessage.contains("已取消收藏")))
                        onResult(isAlreadyCollected, message)
                    }
                }
            } catch (e: Exception) {
                val message = e.message ?: "网络错误，请稍后重试"
                val cleanedMessage = message.replace(" ", "")
                val isAlreadyCollected = (action == "collect" && (cleanedMessage.contains("已收藏") || cleanedMessage.contains("已经收藏")))
                        || (action == "uncollect" && (cleanedMessage.contains("未收藏") || cleanedMessage.contains("没有收藏") || cleanedMessage.contains("已取消收藏")))
                onResult(isAlreadyCollected, message)
            }
        }
    }
}
