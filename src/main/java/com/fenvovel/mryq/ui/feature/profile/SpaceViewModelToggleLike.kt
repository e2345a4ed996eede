/*
 * Sends a like or unlike request for one content item and, on success, patches the in-memory
 * activities, topics and userFeed lists so their counts and liked flags show the new state.
 * toggleLike only launches the work in viewModelScope; toggleLikeRequest chooses the action, calls
 * the API and reports through onComplete(success, message). A server error saying the item is
 * already liked, or not yet liked, is treated as a success: only the flag is synced and the count
 * is left as it is.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.api.content.TopicItem
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.network.ApiResponse
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import kotlinx.coroutines.launch

/**
 * 点赞/取消点赞：currentStatus 为点击前的状态，成功后更新空间页列表的计数。
 */
fun SpaceViewModel.toggleLike(targetType: String, targetId: String, currentStatus: Boolean, onComplete: (Boolean, String?) -> Unit) {
    // currentStatus moves to the first argument here to match toggleLikeRequest's parameter order.
    viewModelScope.launch { toggleLikeRequest(currentStatus, targetType, targetId, onComplete) }
}

/**
 * 点赞/取消点赞请求
 */
private suspend fun SpaceViewModel.toggleLikeRequest(
    isCurrentlyLiked: Boolean,
    contentType: String,
    contentId: String,
    onComplete: (Boolean, String?) -> Unit
) {
    // The action is derived from the state before the click, so an item already liked (true) sends
    // "unlike".
    val action = if (isCurrentlyLiked) "unlike" else "like"
    
    // 打印请求参数
    Log.d("SpaceViewModel", "POST /content/like body: action=$action, content_type=$contentType, content_id=$contentId")
    
    when (val result = safeApiCall {
        SpaceApi.ContentApi.toggleLike(
            request = SpaceApi.ToggleLikeRequest(
                action = action,
                content_type = contentType,
                content_id = contentId
            )
        )
    }) {
        is NetworkResult.Success -> {
            // The message is read only when the data is an ApiResponse; otherwise it stays null.
            val message = (result.data as? ApiResponse<*>)?.message
            val newIsLiked = !isCurrentlyLiked
            // Example: was liked, so newIsLiked is false and delta is -1; a count of 0 stays 0
            // because of the maxOf clamp below.
            val delta = if (newIsLiked) 1 else -1
            
            // 更新本地数据
            when (contentType) {
                "activity" -> {
                    activities = activities.map {
                        if (it.activity_id == contentId) {
                            // A null like_count counts as 0, so liking gives 1.
                            val newCount = maxOf(0, (it.like_count ?: 0) + delta)
                            it.copy(like_count = newCount, is_liked = newIsLiked)
                        } else it
                    }
                }
                "topic" -> {
                    topics = topics.map {
                        if (it.topic_id == contentId) {
                            it.copy(
                                like_count = maxOf(0, it.like_count + delta),
                                is_liked = newIsLiked
                            )
                        } else it
                    }
                }
            }
            // userFeed is patched for every contentType, matched by id alone.
            userFeed = userFeed.map {
                if (it.id == contentId) {
                    it.copy(
                        like_count = maxOf(0, it.like_count + delta),
                        is_liked = newIsLiked
                    )
                } else it
            }
            
            onComplete(true, message)
        }
        is NetworkResult.Error -> {
            val errorMsg = result.exception.message
            // Spaces are removed so the phrase checks still match when the server's text contains
            // spaces.
            val normalizedMsg = (errorMsg ?: "").replace(" ", "")
            val isResultError = when (action) {
                "like" -> normalizedMsg.contains("已点赞") || normalizedMsg.contains("已经点赞")
                "unlike" -> normalizedMsg.contains("未点赞") || normalizedMsg.contains("没有点赞") || normalizedMsg.contains("还没点赞")
                else -> false
            }

            if (isResultError) {
                // 视为已同步成功，但不执行本地计数增减
                val finalIsLiked = action == "like"
                when (contentType) {
                    "activity" -> {
                        activities = activities.map {
                            if (it.activity_id == contentId) it.copy(is_liked = finalIsLiked) else it
                        }
                    }
                    "topic" -> {
                        topics = topics.map {
                            if (it.topic_id == contentId) it.copy(is_liked = finalIsLiked) else it
                        }
                    }
                }
                userFeed = userFeed.map {
                    if (it.id == contentId) it.copy(is_liked = finalIsLiked) else it
                }
                // This reports success but passes the server's error text as the message.
                onComplete(true, errorMsg)
            } else {
                // Any other error reports failure and leaves every list untouched.
                onComplete(false, errorMsg)
            }
        }
    }
}
