/*
 * Deletes a topic on the server and, on success, removes it from topics and topicCollectedIds; on
 * error it passes the exception message to onResult.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall

/**
 * 调用 DELETE /content/topics/{id} 删除话题，成功后从本地 [SpaceViewModel.topics] 及收藏集合中移除
 */
suspend fun SpaceViewModel.deleteTopicAndUpdate(topicId: String, onResult: (Boolean, String) -> Unit) {
    android.util.Log.d("SpaceViewModel", "DELETE /content/topics/$topicId")
    when (val result = safeApiCall { contentApiService.deleteTopic(topicId) }) {
        is NetworkResult.Success -> {
            topics = topics.filter { it.topic_id != topicId }
            // The id is also dropped from the collected set; subtracting an absent id changes
            // nothing.
            topicCollectedIds = topicCollectedIds - topicId
            onResult(true, "删除成功")
        }
        is NetworkResult.Error -> {
            onResult(false, result.exception.message ?: "删除失败，请稍后重试")
        }
    }
}
