package com.fenvovel.mryq.ui.feature.video

import androidx.media3.ui.AspectRatioFrameLayout
import android.view.TextureView

/** 视频渲染所用的宽高比布局与 TextureView。 */
internal data class VideoRenderViews(
    val aspectLayout: AspectRatioFrameLayout,
    val textureView: TextureView
)
