/*
 * Computes top and bottom system-bar padding for Compose that never falls below the platform's
 * declared bar heights. Each value is the larger of the live WindowInsets and a framework dimen
 * that is read once per Context. This keeps the padding when the insets report zero. The Modifier
 * extensions only apply these values.
 */
package com.fenvovel.mryq.utils

import android.content.Context
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

private fun Context.systemBarHeightPx(dimenName: String): Int {
    // Looks up the framework dimen by name. A missing resource gives an id of 0, so the fallback
    // is 0 and the live inset decides alone.
    val id = resources.getIdentifier(dimenName, "dimen", "android")
    return if (id > 0) resources.getDimensionPixelSize(id) else 0
}

@Composable
fun rememberStableStatusBarTopPadding(): Dp {
    val density = LocalDensity.current
    val context = LocalContext.current
    val fallbackPx = remember(context) { context.systemBarHeightPx("status_bar_height") }
    // For example, an inset of 0 px and a dimen of 72 px give 72 px, which is 24 dp at density 3.
    val topPx = maxOf(WindowInsets.statusBars.getTop(density), fallbackPx)
    return with(density) { topPx.toDp() }
}

@Composable
fun rememberStableNavigationBarBottomPadding(): Dp {
    val density = LocalDensity.current
    val context = LocalContext.current
    val fallbackPx = remember(context) { context.systemBarHeightPx("navigation_bar_height") }
    val bottomPx = maxOf(WindowInsets.navigationBars.getBottom(density), fallbackPx)
    return with(density) { bottomPx.toDp() }
}

@Composable
fun Modifier.stableStatusBarsPadding(): Modifier =
    padding(top = rememberStableStatusBarTopPadding())

@Composable
fun Modifier.stableNavigationBarsPadding(): Modifier =
    padding(bottom = rememberStableNavigationBarBottomPadding())
