/*
 * Loads the user's favorites as a NetworkResult by running requestFavorites inside safeApiCall.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.api.user.UserFavoritesResponse
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall

/**
 * The tab and page arrive as Compose state holders, not plain values, so requestFavorites reads
 * whatever they hold when it runs.
 */
internal suspend fun loadFavoritesResult(
    apiService: UserApiService,
    limit: Int,
    selectedTab: MutableState<FavoriteTab>,
    page: MutableState<Int>
): NetworkResult<UserFavoritesResponse> = safeApiCall {
    requestFavorites(apiService, limit, selectedTab, page)
}
