/*
 * Runs on each tab change. It closes the voice and publish overlays and syncs the home WebView
 * with whether the route is "home". wasOnHomeTab carries the previous result between runs, so H5
 * is told of leaving home once per exit.
 */
package com.fenvovel.mryq

import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import com.fenvovel.mryq.ui.components.applyLightAppearance
import com.fenvovel.mryq.ui.components.notifyHomeH5Leave
import com.fenvovel.mryq.ui.components.resetH5HomeOverlayState
import com.fenvovel.mryq.ui.feature.home.HomeWebViewHolder

/** 首页 Tab 同步：隐藏底栏浮层、H5 生命周期、进出首页 */
internal class HomeTabSyncJob(
    private val backStackEntry: NavBackStackEntry?,
    private val showVoice: MutableState<Boolean>,
    private val showPublish: MutableState<Boolean>,
    private val wasOnHomeTab: MutableState<Boolean>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        showVoice.value = false
        showPublish.value = false
        val route = backStackEntry?.destination?.route
        val isHome = route == "home"
        // Previous true and any non-home route sends the leave notice. Previous false skips it.
        if (wasOnHomeTab.value && !isHome) {
            HomeWebViewHolder.get()?.notifyHomeH5Leave()
        }
        if (isHome) {
            HomeWebViewHolder.get()?.apply {
                onResume()
                applyLightAppearance()
                resetH5HomeOverlayState()
            }
        } else {
            resetHomeH5OverlayIfNeeded()
        }
        // This is written last so the check above compares against the previous run's state.
        wasOnHomeTab.value = isHome
    }
}
