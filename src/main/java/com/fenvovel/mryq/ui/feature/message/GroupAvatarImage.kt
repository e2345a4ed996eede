/*
 * Shows a group's avatar, loaded asynchronously by Coil from the item's URL and cropped to fill
 * whatever box the caller sizes.
 */
package com.fenvovel.mryq.ui.feature.message

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

@Composable
internal fun GroupAvatarImage(item: GroupItem) {
    // A null content description makes accessibility services skip the image.
    AsyncImage(
        model = item.avatarUrl,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop
    )
}
