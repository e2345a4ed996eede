/*
 * Renders the registered user at a given index as a card whose click passes that user's id to
 * onViewProfile.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenvovel.mryq.model.RegisteredUser

@Composable
internal fun RegistrationItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<RegisteredUser>,
    onViewProfile: (String) -> Unit
) {
    // The index must lie within items, or this lookup throws.
    val user = items[index]
    ActivityRegistrationUserCard(user) {
        onViewProfile(user.user_id)
    }
}
