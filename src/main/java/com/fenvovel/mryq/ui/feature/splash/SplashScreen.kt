/*
 * Shows a full-screen splash image while `visible` is true and drives a fixed timeline. After the
 * first frame it reports onPrimaryRendered, holds for SPLASH_HOLD_MS, then fades alpha to zero
 * over SPLASH_FADE_MS and reports onDismissFinished. The caller is expected to set visible to
 * false after that last callback. For example, with 1500 ms and 300 ms, dismissal is reported
 * about 1.8 s after the first frame.
 */
package com.fenvovel.mryq.ui.feature.splash

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.fenvovel.mryq.R
import kotlinx.coroutines.delay

/** 开屏图停留时长 */
private const val SPLASH_HOLD_MS = 1500L

/** 开屏淡出时长 */
private const val SPLASH_FADE_MS = 300

/**
 * 开屏页：显示 splash_screen_art，停留后淡出。
 *
 * @param visible 是否显示开屏
 * @param onPrimaryRendered 开屏图首帧绘制完成（此后可替换窗口背景）
 * @param onDismissFinished 淡出动画结束
 */
@Composable
fun SplashScreen(
    visible: Boolean,
    onPrimaryRendered: () -> Unit,
    onDismissFinished: () -> Unit
) {
    // Kept in its own composable so each showing starts with fresh state.
    if (visible) {
        // When visible turns false, SplashContent leaves composition. Its fading flag, animation
        // and effect are discarded, and the timeline restarts from the first frame if it is shown
        // again.
        SplashContent(onPrimaryRendered = onPrimaryRendered, onDismissFinished = onDismissFinished)
    }
}

@Composable
private fun SplashContent(
    onPrimaryRendered: () -> Unit,
    onDismissFinished: () -> Unit
) {
    // Flipping this flag is the only thing that starts the fade, because the animation target
    // follows it.
    var fading by remember { mutableStateOf(false) }
    // The finishedListener also fires for any settled animation, so the `fading` check makes
    // onDismissFinished run only after the fade-out.
    val alpha by animateFloatAsState(
        targetValue = if (fading) 0f else 1f,
        animationSpec = tween(SPLASH_FADE_MS),
        label = "splashAlpha",
        finishedListener = { if (fading) onDismissFinished() }
    )
    // Keyed on Unit, this runs once per time SplashContent enters composition.
    LaunchedEffect(Unit) {
        // 等首帧绘制后通知调用方
        withFrameNanos { }
        // withFrameNanos suspends until the next frame, so this callback comes after the splash
        // has been composed and drawn once.
        onPrimaryRendered()
        delay(SPLASH_HOLD_MS)
        // Starting the fade only after the hold means the image stays fully opaque for the whole
        // SPLASH_HOLD_MS.
        fading = true
    }
    // Touches are swallowed while the splash covers the app.
    Image(
        painter = painterResource(R.drawable.splash_screen_art),
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .fillMaxSize()
            .alpha(alpha)
            .background(Color.White)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {}
            )
    )
}
