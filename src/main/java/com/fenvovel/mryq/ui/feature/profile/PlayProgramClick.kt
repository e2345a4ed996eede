/*
 * Play click for one program, which navigates to its video route or warns the user with a toast.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.utils.CustomToast

internal class PlayProgramClick(
    private val program: ProgramItem,
    private val onNavigate: (String) -> Unit,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val route = Routes.mySpringGalaWorksVideo(program)
        // A null route from Routes.mySpringGalaWorksVideo means there is nothing to play, so the
        // code shows a warning and does not navigate.
        if (route != null) {
            onNavigate(route)
        } else {
            CustomToast.warning(context, "暂无可播放的视频")
        }
    }
}
