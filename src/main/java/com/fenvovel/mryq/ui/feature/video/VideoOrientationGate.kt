/*
 * Process-wide landscape fullscreen flag, volatile so threads see the latest write.
 */
package com.fenvovel.mryq.ui.feature.video

object VideoOrientationGate {
    /** 内置横屏全屏状态 */
    @Volatile
    var manualLandscapeFullscreen: Boolean = false
}
