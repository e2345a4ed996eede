package com.fenvovel.mryq.utils

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * True while the soft keyboard (IME) inset is showing on this view's window. A view not yet
 * attached has no insets and counts as no keyboard.
 */
fun View.isImeCurrentlyVisible(): Boolean =
    ViewCompat.getRootWindowInsets(this)?.isVisible(WindowInsetsCompat.Type.ime()) == true

/**
 * Reads the IME inset of the activity's window directly, bypassing any debounced keyboard flag
 * kept by the caller.
 */
fun Activity.isRealKeyboardVisible(): Boolean = window.decorView.isImeCurrentlyVisible()
