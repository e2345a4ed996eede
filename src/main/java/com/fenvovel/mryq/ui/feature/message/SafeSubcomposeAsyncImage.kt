/*
 * Wraps Coil's SubcomposeAsyncImage with the model, description, modifier, content scale and three
 * state slots passed straight through. None of the slots has a default, so every caller must give
 * loading, error and success content.
 */
package com.fenvovel.mryq.ui.feature.message

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageScope

/**
 * [SubcomposeAsyncImage] with the three slots the group rows use; loading and error share the
 * row's placeholder.
 */
@Composable
internal fun SafeSubcomposeAsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    loading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit,
    error: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit,
    success: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit
) {
    // Every argument is forwarded unchanged. contentScale defaults to Fit when the caller leaves
    // it out.
    SubcomposeAsyncImage(
        model = model,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        loading = loading,
        error = error,
        success = success
    )
}
