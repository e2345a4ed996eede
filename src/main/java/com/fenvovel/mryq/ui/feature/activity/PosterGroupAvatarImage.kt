/*
 * Shows a group's avatar as a cropped image that fills its parent, loaded asynchronously with Coil
 * and a crossfade.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.fenvovel.mryq.ui.components.DefaultImagePlaceholders

@Composable
fun PosterGroupAvatarImage(context: Context, group: PosterShareGroup) {
    AsyncImage(
        model = ImageRequest.Builder(context)
            .data(group.avatarUrl?.takeIf { it.isNotBlank() } ?: DefaultImagePlaceholders.avatar)
            .crossfade(true)
            .build(),
        contentDescription = group.name,
        modifier = Modifier.fillMaxSize(),
        placeholder = painterResource(DefaultImagePlaceholders.avatar),
        error = painterResource(DefaultImagePlaceholders.avatar),
        contentScale = ContentScale.Crop
    )
}
