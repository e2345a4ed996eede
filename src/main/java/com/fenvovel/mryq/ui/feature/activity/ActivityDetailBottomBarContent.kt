/*
 * Draws the bottom bar of an activity detail screen. It shows nothing in preview mode or when no
 * activity is loaded. Otherwise it shows an owner bar or a participant bar. The MutableState
 * holders come from the caller and are shared with it. The bar reads isRegistered and isCollected,
 * and writes the sheet flags and isCollected so the caller's sheets and icons react. Each click
 * callback is built with remember, then handed to the owner or participant bar composable.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.ui.feature.home.details.ActivityDetailViewModel
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.fenvovel.mryq.utils.CustomToast

/**
 * Holds every input for one render, and invoke must be called from inside a composition because it
 * calls remember and other composables.
 */
internal class ActivityDetailBottomBarContent(
    private val isPreview: Boolean,
    private val activity: ActivityItem?,
    private val context: Context,
    private val onNavigate: (String) -> Unit,
    private val isOwner: Boolean,
    private val viewModel: ActivityDetailViewModel,
    private val isRegistered: MutableState<Boolean>,
    private val showPosterSheet: MutableState<Boolean>,
    private val showShareSheet: MutableState<Boolean>,
    private val showManagementSheet: MutableState<Boolean>,
    private val isCollected: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        if (isPreview) return
        val currentActivity = activity ?: return
        // The state is recomputed on every recomposition from the current registration flag, so a
        // change to isRegistered gives the bar a new state.
        val bottomBarState = resolveActivityDetailBottomBarState(
            currentActivity,
            isRegistered.value
        )

        // The lambda is rebuilt only when one of these keys changes. isRegistered is not a key
        // because it is read through .value at click time, so the click always sees the latest
        // flag.
        val onRegisterClick = remember(
            isPreview,
            bottomBarState,
            context,
            onNavigate,
            currentActivity
        ) {
            {
                // When participantEnabled is false the click does nothing, with no toast and no
                // navigation.
                if (!isPreview && bottomBarState.participantEnabled) {
                    // An already registered user gets an info toast instead of a second trip to
                    // the registration route.
                    if (isRegistered.value) {
                        CustomToast.info(context, "您已报名")
                    } else {
                        onNavigate(
                            InterestRoutes.registrationInfo(
                                currentActivity.activity_id,
                                "activity"
                            )
                        )
                    }
                }
            }
        }

        // Owners get the poster, share and management sheet toggles instead of the chat, collect
        // and register actions.
        if (isOwner && !isPreview) {
            ActivityDetailOwnerBottomBar(
                bottomBarState,
                { showPosterSheet.value = true },
                { showShareSheet.value = true },
                { showManagementSheet.value = true }
            )
        } else {
            val onGroupChatClick = remember(
                isPreview,
                currentActivity,
                bottomBarState,
                context,
                onNavigate
            ) {
                {
                    if (!isPreview) {
                        // A non-null message means group chat is blocked for this user, and it
                        // wins over any group id.
                        val blockedMessage = resolveActivityGroupChatBlockedMessage(
                            currentActivity,
                            isRegistered.value,
                            bottomBarState.participantLabel
                        )
                        // Missing group ids count as blank
                        val groupId = currentActivity.group_id?.trim() ?: ""
                        // The checks run in order: blocked message first, then a usable group id,
                        // then a fallback toast, so a blank id never reaches Routes.groupChat.
                        when {
                            blockedMessage != null -> CustomToast.info(context, blockedMessage)
                            groupId.isNotBlank() ->
                                onNavigate(Routes.groupChat(groupId))
                            else -> CustomToast.info(context, "活动群聊暂未开放")
                        }
                    }
                }
            }
            // Sharing only raises the flag, and the caller's share sheet reacts to it.
            val onShareClick = remember(isPreview) {
                {
                    if (!isPreview) showShareSheet.value = true
                }
            }
            val onCollectClick = remember(
                isPreview,
                viewModel,
                currentActivity,
                context
            ) {
                {
                    if (!isPreview) {
                        // The action is picked from the flag at click time, so the first tap
                        // collects an uncollected activity and the next tap uncollects it.
                        val action = if (isCollected.value) "uncollect" else "collect"
                        // On failure the callback does nothing, so the flag keeps its old value
                        // and no toast is shown.
                        viewModel.collectContent(action, currentActivity.activity_id) { success, msg ->
                            if (success) {
                                // The flag is set from the action sent rather than toggled, so
                                // "collect" yields true even if the flag changed meanwhile.
                                isCollected.value = (action == "collect")
                                CustomToast.success(
                                    context,
                                    msg ?: if (isCollected.value) "收藏成功" else "取消收藏"
                                )
                            }
                        }
                    }
                }
            }
            ActivityDetailParticipantBottomBar(
                bottomBarState,
                isCollected.value,
                onGroupChatClick,
                onShareClick,
                onCollectClick,
                onRegisterClick
            )
        }
    }
}
