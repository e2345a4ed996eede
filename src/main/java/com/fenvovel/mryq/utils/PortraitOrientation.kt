/*
 * Holds an Activity in portrait unless the shared VideoOrientationGate.manualLandscapeFullscreen
 * flag is set. Entering fullscreen sets the flag and then requests sensor landscape. Exiting
 * clears the flag and requests portrait directly, because lockPortraitOrientation does nothing
 * while the flag is set.
 */
package com.fenvovel.mryq.utils

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import com.fenvovel.mryq.ui.feature.video.VideoOrientationGate

/** 除非进入全屏，否则锁定为竖屏。 */
fun Activity.lockPortraitOrientation() {
    if (VideoOrientationGate.manualLandscapeFullscreen) return
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
}

/** 进入手动横屏全屏。 */
fun Activity.enterManualLandscapeFullscreen() {
    VideoOrientationGate.manualLandscapeFullscreen = true
    lockLandscapeForManualFullscreen()
}

/** 退出全屏并恢复竖屏。 */
fun Activity.exitManualLandscapeFullscreen() {
    VideoOrientationGate.manualLandscapeFullscreen = false
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
}

/** 在全屏状态下将 Activity 锁定为横向传感器方向。 */
fun Activity.lockLandscapeForManualFullscreen() {
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
}

/**
 * 当配置意外切换到横屏时，强制回到竖屏。
 * 仅在全屏模式激活时允许横屏。
 */
fun Activity.enforcePortraitOnConfiguration(newConfig: Configuration) {
    // While the flag is set, a landscape configuration is expected, so nothing is reverted.
    if (VideoOrientationGate.manualLandscapeFullscreen) return
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        lockPortraitOrientation()
    }
}
