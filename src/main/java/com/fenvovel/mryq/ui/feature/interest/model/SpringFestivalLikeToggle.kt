/*
 * Sends one like request for a program and, on success, flips the local like state before
 * reporting the result through onResult.
 */
package com.fenvovel.mryq.ui.feature.interest.model

import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.network.NetworkResult

internal suspend fun FriendViewModel.toggleSpringFestivalLikeOnce(
    programId: String,
    isLiked: Boolean,
    onResult: (Boolean, String) -> Unit,
) {
    when (val response = safeApiCall { contentApiService.likeSpringFestivalProgram(programId) }) {
        is NetworkResult.Success -> {
            val votes = response.data?.votes
            // The new state is the inverse of isLiked, and votes stays null when the response has
            // no data.
            applySpringFestivalLikeState(programId, !isLiked, votes)
            onResult(true, if (!isLiked) "已点赞" else "已取消点赞")
        }
        is NetworkResult.Error -> {
            // On failure the local state is left unchanged.
            onResult(false, response.exception.message ?: "点赞失败，请稍后重试")
        }
    }
}
