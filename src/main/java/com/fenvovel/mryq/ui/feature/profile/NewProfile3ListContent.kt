/*
 * Draws a profile menu column of three tappable rows separated by thin inset dividers: favorites,
 * entering an invite code, and showing the user's own invite code. Dialog visibility and invite
 * data live in MutableState holders owned by the caller. This class only writes to them, so the
 * composables that read the same holders decide what appears on screen. The first row navigates
 * through onNavigate. The second resets its input holders before raising the entry dialog flag.
 * The third passes its scope, context, API service and invite-code holders unchanged to
 * openMyInviteCodeDialog.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.invite.InviterInfoData
import com.fenvovel.mryq.api.user.UserApiService
import kotlinx.coroutines.CoroutineScope

/**
 * Writing to any of these holders triggers recomposition in every composable that reads the same
 * instance, not just this one.
 */
internal class NewProfile3ListContent(
    private val onNavigate: (String) -> Unit,
    private val scope: CoroutineScope,
    private val userApi: UserApiService,
    private val context: Context,
    private val inviteCodeInput: MutableState<String>,
    private val pendingInviter: MutableState<InviterInfoData?>,
    private val showEnterInviteDialog: MutableState<Boolean>,
    private val showMyInviteCodeDialog: MutableState<Boolean>,
    private val myInviteCode: MutableState<String>,
    private val isMyInviteCodeLoading: MutableState<Boolean>
) {
    @Composable
    fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // All three rows share the same amber tint.
            ListItemRow(
                iconRes = R.drawable.my_sc,
                title = "我的收藏",
                tint = Color(0xFFFFB300),
                onClick = { onNavigate("my_favorites") }
            )
            
            // Each divider is inset 16dp on both sides and drawn in a near-white colour, so it
            // separates rows only faintly.
            Divider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 0.5.dp,
                color = Color(0xFFF5F5F5)
            )
            
            // Clearing the typed code and the pending inviter before raising the flag ensures the
            // dialog opens empty. Without the reset, text or an inviter left over from an earlier
            // attempt could reappear.
            ListItemRow(
                iconRes = R.drawable.txyqm,
                title = "填写邀请码",
                tint = Color(0xFFFFB300),
                onClick = {
                    inviteCodeInput.value = ""
                    pendingInviter.value = null
                    showEnterInviteDialog.value = true
                }
            )
            
            Divider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 0.5.dp,
                color = Color(0xFFF5F5F5)
            )
            
            // This row changes no state itself. openMyInviteCodeDialog receives the dialog flag,
            // the code and loading holders, and the coroutine scope, so any work that function
            // starts outlives this click handler.
            ListItemRow(
                iconRes = R.drawable.wdyqm,
                title = "我的邀请码",
                tint = Color(0xFFFFB300),
                onClick = {
                    openMyInviteCodeDialog(
                        scope = scope,
                        showMyInviteCodeDialog = showMyInviteCodeDialog,
                        myInviteCode = myInviteCode,
                        isMyInviteCodeLoading = isMyInviteCodeLoading,
                        context = context,
                        userApi = userApi
                    )
                }
            )
        }
    }
}
