/*
 * Holds a single optional splash drawable in a volatile field, so every thread reads the latest
 * value. Callers fall back to their own window background whenever it is absent.
 */
package com.fenvovel.mryq.ui.feature.splash

import android.graphics.drawable.Drawable
import android.view.Window

/**
 * 预加载的开屏图：已加载时可直接设为窗口背景，开屏结束后释放。
 */
object SplashDrawablePreloader {
    @Volatile
    private var drawable: Drawable? = null

    /** 已预加载时设为窗口背景并返回 true；否则返回 false，由调用方自行设置 */
    fun applyToWindowIfReady(window: Window): Boolean {
        val ready = drawable ?: return false
        window.setBackgroundDrawable(ready)
        return true
    }

    /** 释放预加载的开屏图 */
    fun release() {
        drawable = null
    }
}
