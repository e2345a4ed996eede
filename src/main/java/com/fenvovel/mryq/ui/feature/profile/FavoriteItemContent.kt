/*
 * Renders one row of a lazy favorites list as a card, using the item at the given position and the
 * tab selected at render time. A tap opens the route resolved for the item. The card's retry
 * action reloads the list through loadFavorites, passing the refresh, list, error, page, has-more
 * and loading-more states this class holds. Because these states are shared with the screen, the
 * reload updates what the screen shows.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.api.user.UserFavoriteItem
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope

internal class FavoriteItemContent(
    private val items: List<UserFavoriteItem>,
    private val onNavigate: (String) -> Unit,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val apiService: UserApiService,
    private val selectedTab: MutableState<FavoriteTab>,
    private val isRefreshing: MutableState<Boolean>,
    private val favorites: MutableState<List<UserFavoriteItem>>,
    private val errorMessage: MutableState<String>,
    private val page: MutableState<Int>,
    private val hasMore: MutableState<Boolean>,
    private val isLoadingMore: MutableState<Boolean>,
    private val limit: Int
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, the list given at construction; favorites.value is not
        // read here.
        val item = items[index]
        val tab = selectedTab.value
        FavoriteItemCard(
            item = item,
            tab = tab,
            onClick = {
                favoriteRoute(item)?.let(onNavigate) ?: run {
                    // An item with no route shows an info toast unless it is a moment, which is
                    // left without feedback.
                    if (!isFavoriteMoment(item)) {
                        CustomToast.info(context, "暂不支持打开该类型")
                    }
                }
            },
            onNavigate = onNavigate,
            onRetry = {
                loadFavorites(
                    coroutineScope,
                    isRefreshing,
                    favorites,
                    errorMessage,
                    page,
                    hasMore,
                    isLoadingMore,
                    limit,
                    apiService,
                    selectedTab,
                    true
                )
            }
        )
    }
}
