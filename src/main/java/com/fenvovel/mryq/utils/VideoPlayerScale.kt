/*
 * Derives screen and video aspect ratios and picks an AspectRatioFrameLayout resize mode. A video
 * wider than the portrait screen is fitted, and any other video fills the screen with zoom.
 */
package com.fenvovel.mryq.utils

import androidx.media3.common.VideoSize
import androidx.media3.ui.AspectRatioFrameLayout

fun portraitScreenAspectRatio(screenWidthDp: Int, screenHeightDp: Int): Float {
    // Divides the shorter side by the longer side, so 360x640 and 640x360 both give 0.5625.
    val w = minOf(screenWidthDp, screenHeightDp)
    val h = maxOf(screenWidthDp, screenHeightDp)
    return screenAspectRatio(w, h)
}

fun screenAspectRatio(screenWidthDp: Int, screenHeightDp: Int): Float =
    if (screenWidthDp > 0 && screenHeightDp > 0) {
        screenWidthDp.toFloat() / screenHeightDp.toFloat()
    } else {
        9f / 16f
    }

fun videoAspectRatioFromSize(videoSize: VideoSize): Float =
    if (videoSize.width > 0 && videoSize.height > 0) {
        // Applies the pixel aspect ratio so that anamorphic video is measured as it is displayed.
        // A result of 0 marks an unknown size.
        videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height.toFloat()
    } else {
        0f
    }

fun isLandscapeOrientationVideo(videoAspectRatio: Float): Boolean =
    videoAspectRatio > 1f

fun isLandscapeVideoOnPortraitScreen(videoAspectRatio: Float, screenAspectRatio: Float): Boolean =
    videoAspectRatio > 0f &&
        screenAspectRatio > 0f &&
        videoAspectRatio > screenAspectRatio

fun adaptiveVideoResizeMode(
    videoAspectRatio: Float,
    screenAspectRatio: Float,
): Int =
    when {
        // An unknown ratio falls back to FIT rather than cropping.
        videoAspectRatio <= 0f ->
            AspectRatioFrameLayout.RESIZE_MODE_FIT
        isLandscapeVideoOnPortraitScreen(videoAspectRatio, screenAspectRatio) ->
            AspectRatioFrameLayout.RESIZE_MODE_FIT
        else ->
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }
