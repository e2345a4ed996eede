/*
 * Loads avatar and thumbnail images through Coil's AsyncImage with crop scaling, and shows the
 * default avatar drawable from DefaultImagePlaceholders while loading and after an error. Avatar
 * accepts any model and clips it to a shape, a circle unless one is given. NetworkAvatarImage
 * takes a URL string and leaves any clipping to the caller's modifier.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage

/**
 * 头像/缩略图：任意 Coil 可加载的数据（url、Uri、资源 id），按 shape 裁剪。
 */
@Composable
fun Avatar(
    image: Any?,
    modifier: Modifier = Modifier,
    shape: Shape = CircleShape,
    contentDescription: String? = null,
) {
    val placeholder = painterResource(DefaultImagePlaceholders.avatar)
    AsyncImage(
        model = image,
        contentDescription = contentDescription,
        modifier = modifier.clip(shape),
        placeholder = placeholder,
        error = placeholder,
        contentScale = ContentScale.Crop,
    )
}

/**
 * 网络头像：空地址时显示默认头像。
 */
@Composable
fun NetworkAvatarImage(
    avatarUrl: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    val placeholder = painterResource(DefaultImagePlaceholders.avatar)
    // A null or blank URL is replaced by the placeholder resource id as the model, so Coil loads
    // the default avatar instead of being handed an empty address.
    AsyncImage(
        model = avatarUrl?.takeIf { it.isNotBlank() } ?: DefaultImagePlaceholders.avatar,
        contentDescription = contentDescription,
        modifier = modifier,
        placeholder = placeholder,
        error = placeholder,
        contentScale = ContentScale.Crop,
    )
}
