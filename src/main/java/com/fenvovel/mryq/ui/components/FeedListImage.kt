/*
 * Two composables that show list images with Coil's AsyncImage. Each sizes its request to the
 * pixel size the image will be drawn at. Each passes the URL through a CompressImage helper first,
 * and falls back to a drawable resource as the model when that helper returns null. The model is
 * kept with remember, so a new request is built only when the URL or the target size changes.
 */
package com.fenvovel.mryq.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.fenvovel.mryq.utils.CompressImage

@Composable
fun FeedCoverImage(
    url: String?,
    modifier: Modifier = Modifier,
    height: Dp = 180.dp,
    scale: ContentScale = ContentScale.Crop,
    @DrawableRes placeholderResId: Int = DefaultImagePlaceholders.cover
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val placeholderPainter = painterResource(placeholderResId)
    val configuration = LocalConfiguration.current
    // Two cards per row, minus the horizontal padding
    val cardWidthDp = (configuration.screenWidthDp.dp - 14.dp * 2) / 2
    // Example: a 360dp-wide screen gives (360 - 28) / 2 = 166dp, which is 332px at density 2. The
    // lower bound of 1 keeps the request from getting a zero or negative width on very narrow
    // screens.
    val widthPx = with(density) { cardWidthDp.roundToPx() }.coerceAtLeast(1)
    val heightPx = with(density) { height.roundToPx() }.coerceAtLeast(1)
    // Keys include the pixel sizes, so a rotation that changes screenWidthDp builds a new request
    // at the new width.
    val model = remember(url, widthPx, heightPx) {
        val cover = CompressImage.listCover(url)
        if (cover != null) {
            ImageRequest.Builder(context)
                .data(cover)
                .size(widthPx, heightPx)
                .crossfade(false)
                .build()
        } else {
            // With no usable cover, the model is the drawable id itself, so AsyncImage shows the
            // placeholder directly instead of starting a network load.
            placeholderResId
        }
    }
    // The same placeholder painter is used both while loading and on failure, so covers never show
    // a separate error image.
    AsyncImage(
        model = model,
        contentDescription = null,
        modifier = modifier,
        placeholder = placeholderPainter,
        error = placeholderPainter,
        contentScale = scale
    )
}

@Composable
fun FeedAvatarImage(
    url: String?,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    @DrawableRes placeholderResId: Int = DefaultImagePlaceholders.avatar,
    @DrawableRes errorResId: Int = DefaultImagePlaceholders.avatar
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val placeholderPainter = painterResource(placeholderResId)
    val sizePx = with(density) { size.roundToPx() }.coerceAtLeast(1)
    // Avatars are requested as squares, for example 24dp at density 3 gives a 72 x 72 px request.
    val model = remember(url, sizePx) {
        val avatar = CompressImage.listAvatar(url)
        if (avatar != null) {
            ImageRequest.Builder(context)
                .data(avatar)
                .size(sizePx, sizePx)
                .crossfade(false)
                .build()
        } else {
            placeholderResId
        }
    }
    // Unlike the cover, the avatar paints errorResId on failure, which can differ from the loading
    // placeholder.
    AsyncImage(
        model = model,
        contentDescription = null,
        modifier = modifier,
        placeholder = placeholderPainter,
        error = painterResource(errorResId),
        contentScale = ContentScale.Crop
    )
}
