/*
 * Requests one page of favorites. The tab's API type and the page number are read from shared
 * state when the call is made, so a caller can change them before each request.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.api.user.UserFavoritesResponse
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun requestFavorites(
    apiService: UserApiService,
    limit: Int,
    selectedTab: MutableState<FavoriteTab>,
    page: MutableState<Int>
): ApiResponse<UserFavoritesResponse> =
    apiService.getUserFavorites(
        type = selectedTab.value.apiType,
        page = page.value,
        limit = limit
    )
