/*
 * Shows feed image URLs as a scrollable thumbnail row, a single equal-width grid row, or a
 * multi-row three-column grid, and opens a full-screen pager preview when a thumbnail is tapped.
 * The row composables send the tapped list and index to FeedImagePreviewState.show;
 * FeedImagePreviewOverlay reads that state's images, visible flag, initialIndex and sessionId and
 * hides itself through dismiss. Each pager page is a FeedZoomablePreviewImage, which keeps its own
 * scale and offsets and reports zoom changes upward so the pager stops swiping while an image is
 * zoomed. A long press opens an action sheet whose save action downloads the current image on the
 * IO dispatcher and writes it to MediaStore.
 */
package com.fenvovel.mryq.ui.components

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import com.fenvovel.mryq.utils.CustomToast
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 我的动态发布面板相册宫格列数。 */
const val FeedMomentGridColumns = 3

/** 我的动态最多图片数量。 */
const val MaxFeedMomentImages = 9

/**
 * Returns a FeedImagePreviewState that is remembered, so the same instance survives recomposition
 * and show/dismiss calls persist between frames.
 */
@Composable
fun rememberFeedImagePreviewState(): FeedImagePreviewState {
    // The state object is created only on the first composition at this call site.
    return remember { FeedImagePreviewState() }
}

/**
 * 通用图片行：点击全屏预览；支持系统返回、双击缩放、捏合放大。
 */
@Composable
fun PreviewableImageRow(
    urls: List<String>,
    modifier: Modifier = Modifier,
    itemSize: Dp = 72.dp,
    itemPadding: Dp = 6.dp,
    spacing: Dp = 8.dp,
    state: FeedImagePreviewState? = null,
) {
    // Blank or whitespace-only URLs are dropped after trimming, so an all-blank list renders
    // nothing at all, not even the overlay.
    val normalized = urls.map { it.trim() }.filter { it.isNotBlank() }
    if (normalized.isEmpty()) return
    val visible = normalized
    // Remembered even when a caller passes state, so the sequence of remember calls stays the same
    // whether or not state is null.
    val ownedState = rememberFeedImagePreviewState()
    val previewState = state ?: ownedState
    val placeholder = painterResource(DefaultImagePlaceholders.cover)

    LazyRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing),
    ) {
        // The key joins index and URL so repeated URLs still get distinct lazy keys, e.g.
        // ["a","a"] gives "0-a" and "1-a".
        itemsIndexed(
            items = visible,
            key = { index, url -> "$index-$url" },
        ) { startIndex, _ ->
            Box(
                modifier = Modifier
                    .size(itemSize)
                    .padding(itemPadding)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { previewState.show(visible, startIndex) },
            ) {
                // The image is read from the list by index rather than from the item parameter,
                // which holds the same value.
                AsyncImage(
                    model = visible[startIndex],
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    placeholder = placeholder,
                    error = placeholder,
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }

    // The overlay is hosted here only for the owned state; a caller that passes its own state must
    // render FeedImagePreviewOverlay itself, so several rows can share one preview.
    if (state == null) {
        FeedImagePreviewOverlay(previewState)
    }
}

/**
 * 三等分相册宫格（最多 [count] 张，未填满时自动留空占位）。
 */
@Composable
fun PreviewableImageGridRow(
    urls: List<String>,
    modifier: Modifier = Modifier,
    count: Int = 3,
    cornerRadius: Dp = 8.dp,
    spacing: Dp = 8.dp,
    state: FeedImagePreviewState? = null,
) {
    // Capped at count after blank filtering, e.g. five URLs with count 3 keep the first three, and
    // only those three can be paged in the preview.
    val normalized = urls.map { it.trim() }.filter { it.isNotBlank() }.take(count)
    if (normalized.isEmpty()) return
    val ownedState = rememberFeedImagePreviewState()
    val previewState = state ?: ownedState
    val placeholder = painterResource(DefaultImagePlaceholders.cover)

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.Top,
    ) {
        normalized.forEachIndexed { index, url ->
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(cornerRadius))
                    .clickable { previewState.show(normalized, index) },
                placeholder = placeholder,
                error = placeholder,
                contentScale = ContentScale.Crop,
            )
        }
        // Fills unused slots with weighted spacers so each image keeps a 1/count share of the
        // width, e.g. two images with count 3 get one spacer; take(count) guarantees this is never
        // negative.
        repeat(count - normalized.size) {
            Spacer(modifier = Modifier.weight(1f))
        }
    }

    if (state == null) {
        FeedImagePreviewOverlay(previewState)
    }
}

/**
 * 我的动态发布面板：三列相册宫格（最多 [maxImages] 张）。
 */
@Composable
fun FeedMomentImageGrid(
    urls: List<String>,
    modifier: Modifier = Modifier,
    maxImages: Int = MaxFeedMomentImages,
    spacing: Dp = 8.dp,
    cornerRadius: Dp = 8.dp,
    onImageClick: ((index: Int, urls: List<String>) -> Unit)? = null,
    itemOverlay: @Composable (index: Int) -> Unit = {},
) {
    // The full cleaned list is kept because the click callback receives it, while only the first
    // maxImages entries are drawn.
    val normalized = urls.map { it.trim() }.filter { it.isNotBlank() }
    val visible = normalized.take(maxImages)
    if (visible.isEmpty()) return

    // Ceiling division into rows of three, e.g. 7 images give (7 + 2) / 3 = 3 rows, the last
    // holding one image.
    val rows = (visible.size + FeedMomentGridColumns - 1) / FeedMomentGridColumns
    val placeholder = painterResource(DefaultImagePlaceholders.cover)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
    ) {
        repeat(rows) { rowIndex ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(FeedMomentGridColumns) { colIndex ->
                    val index = rowIndex * FeedMomentGridColumns + colIndex
                    // Cells past the last image become spacers so the last row's images keep the
                    // same size as full rows.
                    if (index < visible.size) {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(cornerRadius))
                                .then(
                                    if (onImageClick != null) {
                                        // The click handler passes the cleaned list, not the
                                        // capped one; since the capped list is its prefix, the
                                        // index points to the same image in both.
                                        Modifier.clickable { onImageClick(index, normalized) }
                                    } else {
                                        // With no callback the cell is not clickable, and this
                                        // grid never opens a preview on its own.
                                        Modifier
                                    },
                                ),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            AsyncImage(
                                model = visible[index],
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                placeholder = placeholder,
                                error = placeholder,
                                contentScale = ContentScale.Crop,
                            )
                            // Drawn after the image so it sits on top, anchored at the top-start
                            // corner by the Box.
                            itemOverlay(index)
                        }
                    } else {
                        // aspectRatio keeps the placeholder cell square so the row height matches
                        // full rows.
                        Spacer(modifier = Modifier.weight(1f).aspectRatio(1f))
                    }
                }
            }
        }
    }
}

/**
 * 全屏图片预览弹窗：左右翻页，可保存当前图片。
 */
@Composable
fun FeedImagePreviewOverlay(state: FeedImagePreviewState) {
    // Snapshot of the images shown in this composition; the pager's page count and pages read from
    // it.
    val images = state.images
    // When hidden or empty nothing is composed, so the Dialog leaves the screen and every
    // remembered value below is discarded.
    if (!state.visible || images.isEmpty()) return

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Not keyed by session; it disables the save action and rejects repeated saves while a
    // download is running.
    var isSavingImage by remember { mutableStateOf(false) }
    // Keyed by sessionId so each new show starts unzoomed with the action sheet closed.
    var isCurrentPageZoomed by remember(state.sessionId) { mutableStateOf(false) }
    var showActionSheet by remember(state.sessionId) { mutableStateOf(false) }

    // Back first closes the action sheet if it is open, and only a second back dismisses the whole
    // preview.
    BackHandler {
        if (showActionSheet) {
            showActionSheet = false
        } else {
            state.dismiss()
        }
    }

    // Reads the page current at call time, sets the busy flag before launching so a second tap is
    // ignored, and clears it when the save finishes.
    fun saveCurrentImage(urls: List<String>, pagerState: androidx.compose.foundation.pager.PagerState) {
        if (isSavingImage) return
        val url = urls.getOrNull(pagerState.currentPage) ?: return
        if (url.isBlank()) return
        isSavingImage = true
        scope.launch {
            val saved = saveNetworkImageToGallery(context, url)
            isSavingImage = false
            // On success the sheet closes; on failure it stays open so the user can try again.
            if (saved) {
                CustomToast.success(context, "图片已保存到手机相册")
                showActionSheet = false
            } else {
                CustomToast.failure(context, "保存失败，请稍后重试")
            }
        }
    }

    // Outside dismiss requests follow the same two-step rule as back: sheet first, then the
    // preview.
    Dialog(
        onDismissRequest = {
            if (showActionSheet) {
                showActionSheet = false
            } else {
                state.dismiss()
            }
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // A new session rebuilds the pager, because rememberPagerState applies initialPage only
        // when first created.
        key(state.sessionId) {
            // The start index is clamped into range, e.g. initialIndex 5 with three images opens
            // page 2.
            val pagerState = rememberPagerState(
                initialPage = state.initialIndex.coerceIn(0, images.lastIndex),
                pageCount = { images.size },
            )

            // Every page change clears the zoom lock and closes the sheet; the zoom of each page
            // is kept by that page itself.
            LaunchedEffect(pagerState.currentPage) {
                isCurrentPageZoomed = false
                showActionSheet = false
            }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
            ) {
                // Swiping is off while the current image is zoomed so one-finger drags pan the
                // image instead of changing pages; one neighbouring page on each side stays
                // composed.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = 1,
                    userScrollEnabled = !isCurrentPageZoomed,
                    overscrollEffect = null,
                ) { page ->
                    FeedZoomablePreviewImage(
                        imageUrl = images[page],
                        onClose = {
                            if (showActionSheet) {
                                // A tap on an unzoomed image closes an open sheet first instead of
                                // leaving the preview.
                                showActionSheet = false
                            } else {
                                // The zoom flag is cleared before dismissing so a later session
                                // does not start with swiping locked.
                                isCurrentPageZoomed = false
                                state.dismiss()
                            }
                        },
                        onLongPress = {
                            isCurrentPageZoomed = false
                            showActionSheet = true
                        },
                        onZoomChanged = { zoomed ->
                            isCurrentPageZoomed = zoomed
                            if (zoomed) {
                                // Zooming hides the action sheet, so the sheet and a zoomed image
                                // never show together.
                                showActionSheet = false
                            }
                        },
                    )
                }

                // Layer order: the scrim at z 1, the sheet at z 2, and the close button and
                // counter at z 3, so closing is always reachable.
                if (showActionSheet) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .zIndex(1f)
                            .background(Color.Black.copy(alpha = 0.35f))
                            .clickable {
                                // Tapping the scrim closes only the sheet.
                                showActionSheet = false
                            },
                    )
                    FeedImagePreviewActionSheet(
                        isSaving = isSavingImage,
                        onSave = { saveCurrentImage(images, pagerState) },
                        onDismiss = { showActionSheet = false },
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .zIndex(2f),
                    )
                }

                // The close button dismisses right away, even while the sheet is open.
                IconButton(
                    onClick = { state.dismiss() },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .zIndex(3f)
                        .statusBarsPadding()
                        .padding(8.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "关闭",
                        tint = Color.White,
                    )
                }
                // The 1-based page counter appears only when there is more than one image, e.g.
                // "2/5".
                if (images.size > 1) {
                    Text(
                        text = "${pagerState.currentPage + 1}/${images.size}",
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .zIndex(3f)
                            .statusBarsPadding()
                            .padding(top = 16.dp),
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

/** 底部操作面板：「保存图片」与「取消」。 */
@Composable
private fun FeedImagePreviewActionSheet(
    isSaving: Boolean,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Stacks the save card and the cancel card above the navigation bar with an 8dp gap between
    // them.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            shape = RoundedCornerShape(12.dp),
            shadowElevation = 0.dp,
        ) {
            Column {
                // Clicks are disabled while saving and the label changes, so the user sees the
                // busy state and cannot start a second save.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !isSaving, onClick = onSave)
                        .padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = if (isSaving) "保存中..." else "保存图片",
                        color = Color(0xFF1A1A1A),
                        fontSize = 17.sp,
                    )
                }
            }
        }
        Spacer(modifier = Modifier.size(8.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            shape = RoundedCornerShape(12.dp),
            shadowElevation = 0.dp,
        ) {
            // Cancel only calls onDismiss; it does not stop a save that is running.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onDismiss)
                    .padding(vertical = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "取消",
                    color = Color(0xFF666666),
                    fontSize = 17.sp,
                )
            }
        }
    }
}

/** 可缩放的预览大图：捏合缩放、拖拽平移、双击缩放。 */
@Composable
internal fun FeedZoomablePreviewImage(
    imageUrl: String,
    onClose: () -> Unit,
    onLongPress: () -> Unit,
    onZoomChanged: (Boolean) -> Unit,
) {
    // Scale and offsets are keyed by imageUrl, so a new URL starts again at scale 1 and offset 0.
    val scale = remember(imageUrl) { mutableFloatStateOf(1f) }
    val offsetX = remember(imageUrl) { mutableFloatStateOf(0f) }
    val offsetY = remember(imageUrl) { mutableFloatStateOf(0f) }
    val isZoomed = scale.floatValue > 1.05f
    val coroutineScope = rememberCoroutineScope()

    // Reports zoom whenever scale changes, including each animation frame; above 1.05 counts as
    // zoomed so a tiny leftover scale does not lock the pager.
    LaunchedEffect(scale.floatValue) {
        onZoomChanged(scale.floatValue > 1.05f)
    }

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Half the available size in pixels is the base for the pan limits in constrainOffset.
        val halfWidth = constraints.maxWidth / 2f
        val halfHeight = constraints.maxHeight / 2f
        val placeholder = painterResource(DefaultImagePlaceholders.cover)

        AsyncImage(
            model = imageUrl,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(
                    scaleX = scale.floatValue,
                    scaleY = scale.floatValue,
                    translationX = offsetX.floatValue,
                    translationY = offsetY.floatValue,
                    transformOrigin = TransformOrigin.Center,
                )
                .pointerInput(imageUrl, halfWidth, halfHeight) {
                    awaitEachGesture {
                        // Also takes a down that another handler has already consumed.
                        val firstDown = awaitFirstDown(requireUnconsumed = false)
                        // 捏合缩放；放大后单指拖拽平移。
                        if (firstDown.pressed) {
                            firstDown.consume()
                        }
                        // The loop continues while a finger is down. At scale 1 only pinch steps
                        // are consumed, so other moves stay unconsumed.
                        do {
                            // Each event in the gesture is either a pinch step or, when zoomed, a
                            // pan step.
                            val event = awaitPointerEvent()
                            val changes = event.changes
                            // calculateZoom is the change in spread between pointers; with one
                            // finger it stays 1, so single-finger moves take the pan branch.
                            val zoomChange = event.calculateZoom()
                            if (zoomChange != 1f) {
                                // The scale is clamped to 1–4, and the offsets scale by the delta
                                // actually applied, e.g. scale 3 pinched by 2 clamps to 4 and the
                                // offsets grow by 4/3.
                                val newScale = (scale.floatValue * zoomChange).coerceIn(1f, 4f)
                                val scaleDelta = newScale / scale.floatValue
                                offsetX.floatValue *= scaleDelta
                                offsetY.floatValue *= scaleDelta
                                scale.floatValue = newScale
                                // The offsets are re-clamped to the new scale; at scale 1 they
                                // snap to 0.
                                offsetX.floatValue = constrainOffset(offsetX.floatValue, newScale, halfWidth)
                                offsetY.floatValue = constrainOffset(offsetY.floatValue, newScale, halfHeight)
                                // Reported straight away so the pager lock follows the pinch
                                // within the gesture.
                                onZoomChanged(newScale > 1.05f)
                                // Pinch moves are consumed so the pager and the tap detector do
                                // not act on them.
                                changes.forEach { if (it.pressed) it.consume() }
                            } else if (scale.floatValue > 1.05f) {
                                val currentScale = scale.floatValue
                                changes.forEach { change ->
                                    if (change.pressed) {
                                        // The move since the last event is added to the offset,
                                        // e.g. a 30px rightward drag at offset 100 gives 130
                                        // unless that passes the limit.
                                        val next = change.position - change.previousPosition
                                        offsetX.floatValue = constrainOffset(
                                            offsetX.floatValue + next.x,
                                            currentScale,
                                            halfWidth,
                                        )
                                        offsetY.floatValue = constrainOffset(
                                            offsetY.floatValue + next.y,
                                            currentScale,
                                            halfHeight,
                                        )
                                        change.consume()
                                    }
                                }
                            }
                        } while (changes.any { it.pressed })
                    }
                }
                .pointerInput(imageUrl, halfWidth, halfHeight) {
                    // The tap callbacks are not suspend functions, so the double-tap animation
                    // runs on the composable's coroutine scope.
                    detectTapGestures(
                        onDoubleTap = {
                            val target = when {
                                // Double tap toggles: a zoomed image animates back to 1, an
                                // unzoomed one zooms to 2.4.
                                scale.floatValue > 1.05f -> 1f
                                else -> 2.4f
                            }
                            coroutineScope.launch {
                                animateZoom(
                                    onZoomChanged = onZoomChanged,
                                    scale = scale,
                                    offsetX = offsetX,
                                    offsetY = offsetY,
                                    targetScale = target,
                                    halfWidth = halfWidth,
                                    halfHeight = halfHeight,
                                )
                            }
                        },
                        onTap = {
                            if (scale.floatValue <= 1.05f) {
                                // A single tap closes only when not zoomed, so taps on a zoomed
                                // image do nothing.
                                onClose()
                            }
                        },
                        onLongPress = {
                            if (scale.floatValue <= 1.05f) {
                                // A long press opens the sheet only at normal scale.
                                onLongPress()
                            }
                        },
                    )
                },
            placeholder = placeholder,
            error = placeholder,
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Sets scale 1 and zero offset, then reports not zoomed; it ends a zoom-out animation.
 */
internal fun resetZoom(
    onZoomChanged: (Boolean) -> Unit,
    scale: androidx.compose.runtime.MutableFloatState,
    offsetX: androidx.compose.runtime.MutableFloatState,
    offsetY: androidx.compose.runtime.MutableFloatState,
) {
    scale.floatValue = 1f
    offsetX.floatValue = 0f
    offsetY.floatValue = 0f
    onZoomChanged(false)
}

/**
 * The limit is how far the scaled image passes half the view, e.g. halfSize 500 at scale 2 gives
 * ±500, so an offset of 700 becomes 500; at scale 1 or below the offset is always 0.
 */
internal fun constrainOffset(offset: Float, scale: Float, halfSize: Float): Float {
    if (scale <= 1f) return 0f
    val limit = halfSize * (scale - 1f)
    return offset.coerceIn(-limit, limit)
}

/**
 * Interpolates scale from its current value to targetScale over 220ms; zooming out moves the
 * offsets linearly to 0, while zooming in keeps the start offset clamped to the growing scale.
 */
internal suspend fun animateZoom(
    onZoomChanged: (Boolean) -> Unit,
    scale: androidx.compose.runtime.MutableFloatState,
    offsetX: androidx.compose.runtime.MutableFloatState,
    offsetY: androidx.compose.runtime.MutableFloatState,
    targetScale: Float,
    halfWidth: Float,
    halfHeight: Float,
) {
    val startScale = scale.floatValue
    val startX = offsetX.floatValue
    val startY = offsetY.floatValue
    // An Animatable from 0 to 1 serves as the progress fraction t read in each frame callback.
    val progress = Animatable(0f)
    progress.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
    ) {
        val t = value
        scale.floatValue = startScale + (targetScale - startScale) * t
        if (targetScale <= 1f) {
            offsetX.floatValue = startX * (1f - t)
            offsetY.floatValue = startY * (1f - t)
        } else {
            offsetX.floatValue = constrainOffset(startX, scale.floatValue, halfWidth)
            offsetY.floatValue = constrainOffset(startY, scale.floatValue, halfHeight)
        }
    }
    // After the animation the values snap to exact targets, since the last frame may not land on
    // them.
    if (targetScale <= 1f) {
        resetZoom(onZoomChanged, scale, offsetX, offsetY)
    } else {
        scale.floatValue = targetScale
        offsetX.floatValue = constrainOffset(offsetX.floatValue, scale.floatValue, halfWidth)
        offsetY.floatValue = constrainOffset(offsetY.floatValue, scale.floatValue, halfHeight)
        // Reports zoomed after a zoom-in; zoom-out reports through resetZoom.
        onZoomChanged(true)
    }
}

/**
 * Returns true only after the image is downloaded, decoded, written and published; any thrown
 * exception becomes false through runCatching.
 */
private suspend fun saveNetworkImageToGallery(context: Context, imageUrl: String): Boolean =
    withContext(Dispatchers.IO) {
        runCatching {
            // The whole response is read into memory before decoding.
            val connection = URL(imageUrl).openConnection()
            // The finally block disconnects HTTP connections even when reading fails.
            val bytes = try { connection.getInputStream().use { it.readBytes() } } finally { (connection as? HttpURLConnection)?.disconnect() }
            // Data that does not decode as a bitmap returns false before anything is added to
            // MediaStore.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@withContext false
            // The millisecond timestamp makes names distinct unless two saves start within the
            // same millisecond.
            val filename = "silverhair_${System.currentTimeMillis()}.jpg"
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                // On Android Q and later the file goes into a Pictures subfolder and is marked
                // pending, which hides it from other apps until writing ends; older versions set
                // only name and type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/SilverHair",
                    )
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }
            val resolver = context.contentResolver
            // A failed insert returns false with nothing to clean up.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return@withContext false
            try {
                // Re-encodes as JPEG at quality 95; if compression fails or no stream opens, the
                // inserted row is deleted so no empty entry remains.
                resolver.openOutputStream(uri)?.use { output ->
                    val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)
                    if (!ok) {
                        resolver.delete(uri, null, null)
                        return@withContext false
                    }
                } ?: run {
                    resolver.delete(uri, null, null)
                    return@withContext false
                }
            } catch (e: Exception) {
                // The row is deleted before rethrowing, and runCatching then turns the exception
                // into false.
                resolver.delete(uri, null, null)
                throw e
            }
            // Clearing the values means only IS_PENDING is updated, which makes the finished image
            // visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            true
        }.getOrElse { false }
    }
