package com.fenvovel.mryq.ui.feature.video

import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout

/**
 * 视频播放：Media3 ExoPlayer 渲染到 AspectRatioFrameLayout 里的 TextureView。
 *
 * 只有 isVisible 为 true 时播放，否则暂停（翻页后相邻页保持组合但不出声）。cacheKey 换了就换一个播放器；
 * resizeMode 取 AspectRatioFrameLayout.RESIZE_MODE_*；startPositionMs 为首次开始的位置；repeat 为 true 时循环；
 * onDoubleTap 不为 null 时双击回调（触点处画 [VideoDoubleTapLikeOverlay] 的点赞动效），单击切换播放/暂停。VideoPlaybackPauseBus.pauseAll 会暂停所有播放器。
 */
@Composable
fun VideoPlayer(
    url: String,
    isVisible: Boolean,
    cacheKey: String = url,
    modifier: Modifier = Modifier.fillMaxSize(),
    resizeMode: Int = AspectRatioFrameLayout.RESIZE_MODE_FIT,
    startPositionMs: Long = 0L,
    repeat: Boolean = true,
    onDoubleTap: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val player = remember(cacheKey) {
        ExoPlayer.Builder(context).build().apply {
            repeatMode = if (repeat) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            if (url.isNotBlank()) {
                setMediaItem(MediaItem.fromUri(url), startPositionMs.coerceAtLeast(0L))
                prepare()
            }
        }
    }
    val renderViews = remember(cacheKey) {
        VideoRenderViews(AspectRatioFrameLayout(context).apply { this.resizeMode = resizeMode }, TextureView(context)).apply {
            aspectLayout.addView(textureView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            player.setVideoTextureView(textureView)
        }.aspectLayout
    }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) {
                    renderViews.setAspectRatio(videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height)
                }
            }
        }
        player.addListener(listener)
        val unregister = VideoPlaybackPauseBus.register { player.pause() }
        onDispose {
            unregister()
            player.removeListener(listener)
            player.release()
        }
    }
    LaunchedEffect(player, isVisible) {
        player.playWhenReady = isVisible
    }
    val currentDoubleTap = rememberUpdatedState(onDoubleTap)
    val likeBursts = rememberVideoLikeBursts()
    Box(modifier = modifier) {
        AndroidView(
            factory = { FrameLayout(it) },
            // A new cacheKey brings new render views; they replace the old ones in the same container.
            update = { container ->
                if (renderViews.parent !== container) {
                    (renderViews.parent as? FrameLayout)?.removeView(renderViews)
                    container.removeAllViews()
                    container.addView(renderViews, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
                }
            },
            modifier = Modifier.fillMaxSize().pointerInput(player) {
                detectTapGestures(
                    onTap = { player.playWhenReady = !player.playWhenReady },
                    // 双击点赞时在触点处冒出点赞动效
                    onDoubleTap = { offset -> currentDoubleTap.value?.let { likeBursts.addBurst(offset); it() } }
                )
            }
        )
        VideoDoubleTapLikeOverlay(likeBursts.activeBursts, likeBursts::removeBurst)
    }
}
