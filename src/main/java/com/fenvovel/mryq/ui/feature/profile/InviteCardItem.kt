/*
 * Renders the invite section as one lazy-list item: a white rounded card with a light shadow that
 * hosts NewProfile3ListContent, followed by a fixed gap. It keeps no state of its own. The
 * navigation callback, scope, user API, context and invite MutableStates are held only to be
 * passed on in order, so the inner content reads and writes the caller's state directly.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.api.invite.InviterInfoData
import com.fenvovel.mryq.api.user.UserApiService
import kotlinx.coroutines.CoroutineScope

/** 邀请码卡片，卡片下方留出底部空白 */
internal class InviteCardItem(
    private val onNavigate: (String) -> Unit,
    private val scope: CoroutineScope,
    private val userApi: UserApiService,
    private val context: Context,
    private val inviteCodeInput: MutableState<String>,
    private val pendingInviter: MutableState<InviterInfoData?>,
    private val showEnterInviteDialog: MutableState<Boolean>,
    private val showMyInviteCodeDialog: MutableState<Boolean>,
    private val myInviteCode: MutableState<String>,
    private val isMyInviteCodeLoading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The card fills the width, inset 12dp at the sides and 8dp top and bottom, and its 16dp
        // corners shape the 2dp shadow too.
        Surface(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            shadowElevation = 2.dp,
        ) {
            // A fresh instance is built and invoked on each recomposition. The arguments are
            // positional, so their order must match its constructor.
            NewProfile3ListContent(
                onNavigate,
                scope,
                userApi,
                context,
                inviteCodeInput,
                pendingInviter,
                showEnterInviteDialog,
                showMyInviteCodeDialog,
                myInviteCode,
                isMyInviteCodeLoading,
            ).invoke()
        }
        // The gap sits outside the Surface, adding blank space below the card rather than inside
        // it.
        Spacer(Modifier.height(40.dp))
    }
}
