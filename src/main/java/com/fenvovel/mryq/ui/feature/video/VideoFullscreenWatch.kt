/*
 * Offers a landscape fullscreen mode for wide videos. It has three parts: a rounded label chip, a
 * placement composable that puts the chip just under a letterboxed video, and a dialog that
 * switches the activity to manual landscape fullscreen and plays the url again. Linking the chip's
 * onClick to the dialog's show flag is left to the caller. The dialog's DisposableEffect hides the
 * system bars when it enters and restores fixed bar settings when it leaves composition, so
 * setting show to false undoes the window changes.
 */
package com.fenvovel.mryq.ui.feature.video

import android.os.Build
import android.view.View
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.fenvovel.mryq.utils.enterManualLandscapeFullscreen
import com.fenvovel.mryq.utils.exitManualLandscapeFullscreen
import com.fenvovel.mryq.utils.findActivity

/**
 * Draws a translucent black pill holding the expand glyph and label. Taps show no ripple because
 * indication is null.
 */
@Composable
fun VideoFullscreenWatchChip(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xB3000000))
            .clickable(
                interactionSource = MutableInteractionSource(),
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 14.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        FullscreenExpandIcon(
            modifier = Modifier.size(14.dp),
            color = Color.White
        )
        Text(
            text = "全屏观看",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
fun VideoFullscreenWatchButton(
    videoAspectRatio: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only wider-than-tall videos get the chip, so square or portrait ratios draw nothing. Zero or
    // negative ratios also return here, so the division below never divides by zero.
    if (videoAspectRatio <= 1f) return

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val previewWidthPx = with(density) { maxWidth.toPx() }
        val previewHeightPx = with(density) { maxHeight.toPx() }
        // Height of the video when it is fitted to the full preview width. For example, 360px wide
        // at 16:9 gives 202.5px.
        val renderedHeightPx = previewWidthPx / videoAspectRatio
        // The chip appears only when the fitted video leaves vertical space. For a 360x640
        // preview, 202.5 < 640, so it is shown. If the video fills the height, nothing is drawn.
        if (renderedHeightPx < previewHeightPx) {
            // Assumes the video is centered vertically. Continuing the example, the top is (640 -
            // 202.5) / 2 = 218.75px, so the chip sits at 421.25px converted to dp, plus 16dp.
            val videoTopPx = (previewHeightPx - renderedHeightPx) / 2f
            val buttonTopDp = with(density) { videoTopPx.toDp() + renderedHeightPx.toDp() } + 16.dp
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = buttonTopDp)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopCenter
            ) {
                VideoFullscreenWatchChip(onClick = onClick)
            }
        }
    }
}

@Composable
fun VideoLandscapeFullscreenDialog(
    show: Boolean,
    url: String,
    startPositionMs: Long,
    onDismiss: () -> Unit
) {
    if (!show || url.isBlank()) return

    val context = LocalContext.current
    // Remembered per context so the activity lookup is not repeated on recomposition. If it is
    // null, every window step is skipped and only the Dialog appears.
    val activity = remember(context) { context.findActivity() }
    // Keyed on the activity, so a different activity disposes the old setup before applying a new
    // one.
    DisposableEffect(activity) {
        activity?.enterManualLandscapeFullscreen()
        val window = activity?.window
        val decorView = window?.decorView
        val insetsController = if (window != null && decorView != null) {
            WindowInsetsControllerCompat(window, decorView)
        } else {
            null
        }
        if (window != null) {
            // Lets content draw behind the system bars so the black player area covers the whole
            // screen.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            if (insetsController != null) {
                insetsController.hide(WindowInsetsCompat.Type.systemBars())
                // An edge swipe reveals the bars only briefly, and they then hide again.
                insetsController.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            // Legacy immersive flags for system UI that ignores the insets controller
            decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
        // Restores a fixed look rather than a saved earlier state. The result is a transparent
        // status bar, a white navigation bar, dark bar icons, and a decor that still draws behind
        // the bars.
        onDispose {
            activity?.exitManualLandscapeFullscreen()
            if (window != null && decorView != null) {
                WindowCompat.setDecorFitsSystemWindows(window, false)
                window.statusBarColor = android.graphics.Color.TRANSPARENT
                window.navigationBarColor = android.graphics.Color.WHITE
                // isNavigationBarContrastEnforced exists only from API 29.
                if (Build.VERSION.SDK_INT >= 29) {
                    window.isNavigationBarContrastEnforced = false
                }
                if (insetsController != null) {
                    insetsController.show(WindowInsetsCompat.Type.systemBars())
                    insetsController.isAppearanceLightStatusBars = true
                    insetsController.isAppearanceLightNavigationBars = true
                }
                // Clears the legacy immersive flags set on entry, then asks for insets to be
                // dispatched again so layouts pick up the visible bars.
                decorView.systemUiVisibility = 0
                ViewCompat.requestApplyInsets(decorView)
            }
        }
    }
    // Back press calls onDismiss and outside taps are ignored. usePlatformDefaultWidth false lets
    // the dialog span the full screen width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            // Plays the same url from startPositionMs. The third argument is the url with a
            // landscape-fullscreen prefix.
            VideoPlayer(
                url,
                true,
                "landscape-fullscreen-$url",
                Modifier.fillMaxSize(),
                0,
                startPositionMs,
                false
            )
            // Raised with zIndex above the player and pushed below the status bar area so it stays
            // reachable.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(8.dp)
                    .zIndex(2f)
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "关闭全屏",
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * Draws four corner brackets as the expand symbol, using round-capped lines in the given color.
 */
@Composable
private fun FullscreenExpandIcon(
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    strokeWidth: Dp = 1.5.dp
) {
    val density = LocalDensity.current
    val strokePx = with(density) { strokeWidth.toPx() }
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Each bracket arm is 34% of the shorter side. A 14dp box at density 3 is 42px, giving
        // arms of about 14.3px.
        val arm = size.minDimension * 0.34f
        // Each corner is drawn as two lines that meet at that corner point, one vertical and one
        // horizontal.
        drawLine(color, Offset(0f, arm), Offset(0f, 0f), strokePx, StrokeCap.Round)
        drawLine(color, Offset(0f, 0f), Offset(arm, 0f), strokePx, StrokeCap.Round)
        drawLine(color, Offset(w - arm, 0f), Offset(w, 0f), strokePx, StrokeCap.Round)
        drawLine(color, Offset(w, 0f), Offset(w, arm), strokePx, StrokeCap.Round)
        drawLine(color, Offset(0f, h - arm), Offset(0f, h), strokePx, StrokeCap.Round)
        drawLine(color, Offset(0f, h), Offset(arm, h), strokePx, StrokeCap.Round)
        drawLine(color, Offset(w - arm, h), Offset(w, h), strokePx, StrokeCap.Round)
        drawLine(color, Offset(w, h - arm), Offset(w, h), strokePx, StrokeCap.Round)
    }
}
