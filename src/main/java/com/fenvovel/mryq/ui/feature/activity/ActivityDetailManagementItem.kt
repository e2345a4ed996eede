/*
 * Renders an activity's management section and passes the four open callbacks straight through.
 * The manage action only sets the shared sheet flag to true, so whoever owns that state must show
 * the sheet and reset it.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.fenvovel.mryq.model.ActivityItem

internal class ActivityDetailManagementItem(
    private val activity: ActivityItem,
    private val openGroupChat: () -> Unit,
    private val openRegistrationList: () -> Unit,
    private val openScanTicket: () -> Unit,
    private val openManageAlbum: () -> Unit,
    private val showManagementSheet: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.ActivityDetailManagementItem() {
        ActivityDetailManagementSection(
            activity = activity,
            openGroupChat = openGroupChat,
            openRegistrationList = openRegistrationList,
            openScanTicket = openScanTicket,
            openManageAlbum = openManageAlbum,
            onManage = remember { { showManagementSheet.value = true } }
        )
    }
}
