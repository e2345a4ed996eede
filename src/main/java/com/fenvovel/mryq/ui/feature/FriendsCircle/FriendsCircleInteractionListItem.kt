/*
 * Renders one interaction row of a lazy list: it reads the entry at index, shows it in a
 * FriendsCircleInteractionCard with its time passed through formatMessageTime, and adds a divider
 * below it. A tap launches a coroutine on the shared scope that asks resolveInteractionTapRoute
 * for a route through contentApi, then either navigates with onNavigate or shows a warning toast.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FriendsCircleInteractionListItem(
    private val items: List<FriendsCircleInteractionItem>,
    private val coroutineScope: CoroutineScope,
    private val contentApi: ContentApiService,
    private val context: Context,
    private val onNavigate: (String) -> Unit,
    private val interactions: List<FriendsCircleInteractionItem>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // Throws IndexOutOfBoundsException if index is outside items.
        val interaction = items[index]
        // Only the card copy carries the formatted time; the tap handler passes the unformatted
        // interaction to the route resolver.
        val interactionCard =
            interaction.copy(
                time =
                    formatMessageTime(
                        interaction.time
                    )
            )
        // Remembered so recomposition reuses the same lambda until one of the keys changes; each
        // tap then starts its own coroutine on coroutineScope.
        val onInteractionClick: () -> Unit =
            remember(
                coroutineScope,
                interaction,
                contentApi,
                context,
                onNavigate
            ) {
                {
                    coroutineScope.launch {
                        val route =
                            resolveInteractionTapRoute(
                                item =
                                    interaction,
                                contentApi =
                                    contentApi,
                                inDetailList =
                                    false
                            )
                        // A null route, or one made only of whitespace, counts as unresolvable and
                        // produces the warning toast instead of navigation.
                        if (
                            !route.isNullOrBlank()
                        ) {
                            onNavigate(
                                route
                            )
                        } else {
                            CustomToast.warning(
                                context,
                                "无法打开该内容"
                            )
                        }
                    }
                }
            }
        FriendsCircleInteractionCard(
            item = interactionCard,
            onClick = onInteractionClick
        )
        // Divider between entries, left out after the last one
        if (
            interaction.id !=
            interactions.lastOrNull()?.id
        ) {
            // The check compares against the last element of interactions rather than items; if
            // interactions is empty, lastOrNull yields null and the divider is drawn for any entry
            // with a non-null id.
            HorizontalDivider(
                thickness = 0.5.dp,
                color =
                    Color(
                        0xFFF0F0F0
                    )
            )
        }
    }
}
