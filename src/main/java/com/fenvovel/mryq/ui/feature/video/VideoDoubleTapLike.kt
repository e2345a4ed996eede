/*
 * Shows a short heart animation at each tap point in a list of bursts and reports each burst's id
 * once its animation ends, so the caller can remove it. rememberVideoLikeBursts keeps one
 * VideoLikeBurstState across recompositions. The overlay composes one heart per burst, and each
 * heart runs its animation once, from when it first enters composition.
 */
package com.fenvovel.mryq.ui.feature.video

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.R
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

@Composable
fun rememberVideoLikeBursts(): VideoLikeBurstState = remember { VideoLikeBurstState() }

/**
 * 在每个触点位置绘制 [R.drawable.dz_sel] 点赞动效，动画结束后以该动效的 id 回调 [onBurstFinished]。
 */
@Composable
fun VideoDoubleTapLikeOverlay(
    bursts: List<VideoLikeBurst>,
    onBurstFinished: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        for (burst in bursts) {
            // Keying by id keeps each heart's Animatables and running effect tied to its own
            // burst, so removing an earlier burst does not restart or hand over the animation of
            // later ones.
            key(burst.id) {
                VideoLikeBurstHeart(
                    offset = burst.offset,
                    rotation = burst.rotation,
                    onFinished = { onBurstFinished(burst.id) },
                )
            }
        }
    }
}

@Composable
private fun VideoLikeBurstHeart(
    offset: androidx.compose.ui.geometry.Offset,
    rotation: Float,
    onFinished: () -> Unit,
) {
    val density = LocalDensity.current
    // Half of the 80 dp image, so subtracting it centres the heart on the touch point; at density
    // 2, a tap at (200, 300) px gives sizePx 80 and a top-left corner of (120, 220).
    val sizePx = with(density) { 40.dp.toPx() }
    val alphaAnim = remember { Animatable(0f) }
    val scale = remember { Animatable(0f) }

    // Runs once per heart: visible at once, spring overshoot to 1.18, settle to 1 over 140 ms,
    // hold 220 ms, then fade over 520 ms. If the heart leaves composition before this ends, the
    // coroutine is cancelled and onFinished is not called.
    LaunchedEffect(Unit) {
        alphaAnim.snapTo(1f)
        scale.animateTo(
            1.18f,
            spring(
                dampingRatio = 0.42f,
                stiffness = 520f,
            ),
        )
        scale.animateTo(1f, tween(140))
        delay(220)
        alphaAnim.animateTo(0f, tween(520))
        onFinished()
    }

    val path = painterResource(R.drawable.dz_sel)
    Image(
        painter = path,
        contentDescription = null,
        modifier = Modifier
            .offset {
                IntOffset(
                    (offset.x - sizePx).roundToInt(),
                    (offset.y - sizePx).roundToInt(),
                )
            }
            .size(80.dp)
            .graphicsLayer {
                scaleX = scale.value
                scaleY = scale.value
                alpha = alphaAnim.value
                rotationZ = rotation
            },
    )
}
