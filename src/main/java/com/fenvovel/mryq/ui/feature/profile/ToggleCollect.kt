/*
 * Toggles the collected state of one activity or topic on the server, then mirrors the change in
 * the view model's activities, topics, topicCollectedIds and userFeed lists. The caller passes the
 * state before the tap, and from it the code picks the request action, the new flag and a count
 * change of plus or minus one. An error that says the item is already in the requested state
 * counts as success, and only the flags are synced. onResult gets the success flag and the server
 * or error message.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.util.Log
import com.fenvovel.mryq.api.content.CollectContentRequest
import com.fenvovel.mryq.network.ApiResponse
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall

/**
 * isCollected must be the state the user currently sees; a stale value sends the opposite action
 * and moves counts the wrong way.
 */
suspend fun SpaceViewModel.toggleCollect(isCollected: Boolean, contentType: String, contentId: String, onResult: (Boolean, String?) -> Unit) {
                        val action = if (isCollected) "uncollect" else "collect"
                        
                        Log.d("SpaceViewModel", "POST /content/collect body: action=$action, content_type=$contentType, content_id=$contentId")

                        // Local lists change only after this result arrives, so a failed request
                        // leaves them untouched unless the error matches the already-in-state
                        // check.
                        val result = safeApiCall {
                            contentApiService.collectContent(CollectContentRequest(action, contentId, contentType))
                        }
                        
                        val targetCollectedState = !isCollected
                        // Example: uncollecting an item whose collect_count is 0 gives 0 - 1 = -1,
                        // which coerceAtLeast(0) clamps to 0; a null count is treated as 0.
                        val delta = if (isCollected) -1 else 1

                        when (result) {
                            is NetworkResult.Success -> {
                                // The message is read only when the payload is an ApiResponse;
                                // otherwise onResult receives null.
                                val msg = (result.data as? ApiResponse<*>)?.message
                                if (contentType == "activity") {
                                    activities = activities.map {
                                        if (it.activity_id == contentId) it.copy(is_favorited = targetCollectedState, collect_count = ((it.collect_count ?: 0) + delta).coerceAtLeast(0)) else it
                                    }
                                } else if (contentType == "topic") {
                                    // topicCollectedIds is kept in step with the topic's
                                    // is_collected flag so both stay consistent.
                                    topicCollectedIds = if (isCollected) topicCollectedIds - contentId else topicCollectedIds + contentId
                                    topics = topics.map {
                                        if (it.topic_id == contentId) it.copy(is_collected = targetCollectedState, collect_count = ((it.collect_count ?: 0) + delta).coerceAtLeast(0)) else it
                                    }
                                }
                                // userFeed is updated for any content type, matched by id alone,
                                // so the same item can change both here and in its own list.
                                userFeed = userFeed.map {
                                    if (it.id == contentId) {
                                        val collectCount = it.collect_count
                                        // A feed item with no count gets delta clamped at 0, which
                                        // is 1 after collecting and 0 after uncollecting.
                                        if (collectCount != null) it.copy(collect_count = (collectCount + delta).coerceAtLeast(0), is_favorited = targetCollectedState)
                                        else it.copy(collect_count = delta.coerceAtLeast(0), is_favorited = targetCollectedState)
                                    } else it
                                }
                                onResult(true, msg)
                            }
                            is NetworkResult.Error -> {
                                val msg = result.exception.message
                                // The server may reject the request because the item is already in the requested state
                                val isAlreadyStateError = msg.orEmpty().replace(" ", "").let { clean ->
                                    when (action) {
                                        "collect" -> "已收藏" in clean || "已经收藏" in clean
                                        "uncollect" -> "未收藏" in clean || "没有收藏" in clean || "已取消收藏" in clean
                                        else -> false
                                    }
                                }

                                if (isAlreadyStateError) {
                                    // Sync local state with the state reported by the server
                                    val serverState = action == "collect"
                                    if (contentType == "activity") {
                                        activities = activities.map {
                                            if (it.activity_id == contentId) it.copy(is_favorited = serverState) else it
                                        }
                                    } else if (contentType == "topic") {
                                        topicCollectedIds = if (serverState) topicCollectedIds + contentId else topicCollectedIds - contentId
                                        topics = topics.map {
                                            if (it.topic_id == contentId) it.copy(is_collected = serverState) else it
                                        }
                                    }
                                    userFeed = userFeed.map {
                                        if (it.id == contentId) it.copy(is_favorited = serverState) else it
                                    }
                                    onResult(true, msg)
                                } else {
                                    // Any other error leaves all local state unchanged and passes
                                    // the error text on.
                                    onResult(false, msg)
                                }
                            }
                        }
                    }
