/*
 * Toggles a Spring Festival program's favorite state. It wraps the matching unfavorite or favorite
 * call in safeApiCall, applies the inverted state through the view model on success, then reports
 * through onResult.
 */
package com.fenvovel.mryq.ui.feature.interest.model

import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import kotlinx.coroutines.CoroutineScope

internal class SpringFestivalFavoriteToggle(
    private val isFavorited: Boolean,
    private val model: FriendViewModel,
    private val programId: String,
    private val onResult: (success: Boolean, message: String) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val result = if (isFavorited) {
            safeApiCall {
                model.contentApiService.unfavoriteSpringFestivalProgram(programId)
            }
        } else {
            safeApiCall {
                model.contentApiService.favoriteSpringFestivalProgram(programId)
            }
        }
        // For example, isFavorited false calls favorite and then applies true with the saved
        // message; on error nothing is applied and a retry text replaces a missing exception
        // message.
        when (result) {
            is NetworkResult.Success -> {
                model.applySpringFestivalFavoriteState(programId, !isFavorited)
                onResult(true, if (!isFavorited) "已收藏" else "已取消收藏")
            }

            is NetworkResult.Error -> {
                onResult(false, result.exception.message ?: "操作失败，请稍后重试")
            }
        }
    }
}
