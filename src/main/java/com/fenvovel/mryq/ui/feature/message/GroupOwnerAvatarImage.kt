/*
 * Shows the group owner's avatar, loaded by Coil and cropped to fill the caller-sized box; it
 * matches GroupAvatarImage except it reads ownerAvatarUrl.
 */
package com.fenvovel.mryq.ui.feature.message

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

@Composable
internal fun GroupOwnerAvatarImage(item: GroupItem) {
    AsyncImage(
        model = item.ownerAvatarUrl,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop
    )
}
